package zallarex.gemfire.sizeof;

public interface ObjectSizeable {
    /**
     * withSelf presumably tells whether the object's own header is included; deep sizing passes
     * true and adds sizeOfChilds.
     */
    long sizeOfCurrent(boolean withSelf);
    
    long sizeOfChilds();
}
