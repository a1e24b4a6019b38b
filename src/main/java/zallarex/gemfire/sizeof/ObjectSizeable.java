package zallarex.gemfire.sizeof;

public interface ObjectSizeable {
    /**
     * withSelf tells whether the object itself is included; the size agents always pass true, and
     * deep sizing adds sizeOfChilds.
     */
    long sizeOfCurrent(boolean withSelf);
    
    long sizeOfChilds();
}
