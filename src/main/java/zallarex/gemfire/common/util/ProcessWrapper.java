/*
 * Starts an external command with Runtime.exec and reports its start and exit to registered
 * listeners as ProcessEvent objects. start launches the process, records its platform pid and
 * fires a start event. It then starts two threads that pass each stdout and stderr line to an
 * output handler, which prints to the console by default. A main task pipes lines from an optional
 * input handler into the process's stdin, waits for exit, closes stdin and fires a shutdown event
 * carrying the exit code. That task runs on the caller's thread when sync is true and on a new
 * thread otherwise; listeners registered after start miss the start event.
 */
package zallarex.gemfire.common.util;

import zallarex.gemfire.agent.helper.CompositeTypeBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class ProcessWrapper   {
	
	public static class ProcessEvent implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Built once in the static block below; toCompositeData and toObject both convert through
		 * it to and from JMX open data.
		 */
		private static CompositeTypeBuilder<ProcessEvent> builder = null;
		public static final String PROCESS_START = "Process Started";
		public static final String PROCESS_SHUTDOWN = "Process Shutdown";
		private String cmd;
		private String pid;
		/**
		 * Stays -1 unless a shutdown event copies in the exit code.
		 */
		private int retCode = -1;
		private String type;
		public ProcessEvent(String type) {
			this.type = type;
		}
		public String getCmd() {
			return cmd;
		}
		public void setCmd(String cmd) {
			this.cmd = cmd;
		}
		public String getPid() {
			return pid;
		}
		public void setPid(String pid) {
			this.pid = pid;
		}
		public int getRetCode() {
			return retCode;
		}
		public void setRetCode(int retCode) {
			this.retCode = retCode;
		}
		public String getType() {
			return type;
		}
		public CompositeData toCompositeData() throws OpenDataException {			 
			return builder.toCompositeData(this);
		}
		public static ProcessEvent toObject(CompositeData openData, Object source) throws OpenDataException {
			 // The type field has no setter, so the instance is pre-built from the "type" item
			 // before the builder fills in the remaining fields.
			 return builder.toObject(openData, new ProcessEvent(String.valueOf(openData.get("type"))));
		}
		
		static {
			try {
				builder = new CompositeTypeBuilder<ProcessEvent>(ProcessEvent.class);
			} catch (OpenDataException e) {
				// Rethrowing makes ProcessEvent class initialization fail, so no event can be
				// created at all.
				throw new RuntimeException("Error to construct CompositeTypeBuilder",e);
			}
		}
		
	}
	
	public interface ProcessListener   {
		void onEvent(ProcessEvent event);
	}
	
	public interface ProcessInputHandler   {
		public BufferedReader input();
	}
	
	
	public interface ProcessOutputHandler   {
		int OUTPUT_TYPE_NORMAL = 1;
		int OUTPUT_TYPE_ERROR = 2;
		
		void output(int outputType,String line);
	}
	
	/**
	 * Inner, not static, so it reads the enclosing wrapper's current pid; an output type other
	 * than the two constants prints nothing.
	 */
	private class DefaultOutputHandler implements ProcessOutputHandler {
		public void output(int outputType, String line) {
			switch (outputType) {
			case ProcessOutputHandler.OUTPUT_TYPE_NORMAL:
				System.out.print("[" + pid + "]>>>OUT: ");
				System.out.println(line);
			    break;
			case ProcessOutputHandler.OUTPUT_TYPE_ERROR:
				System.err.print("[" + pid + "]>>>ERROR: ");
				System.err.println(line);
			    break;
			}

		}
	}
	
	/**
	 * Every access synchronizes on the list itself.
	 */
	private List<ProcessListener> listenerList = new ArrayList<ProcessListener>();
	private static final Logger log = Logger.getLogger(ProcessWrapper.class);
	private String cmd;
	private String[] cmds;
	private String[] envArray;
	private File dir;
	/**
	 * Null until start has launched the process.
	 */
	private String pid = null;
	private Process p;
	private int retCode = -1;
	private ProcessOutputHandler handler = null;
	private ProcessInputHandler inputHandler =  null;
	
	public ProcessWrapper(String[] cmds,String[] envArray,File dir) {
		this.cmds = cmds;
		// Example: {"cmd","/c","dir"} gives cmd "/c" "dir"; this string only appears in events,
		// since start executes the array when it is set.
		this.cmd = constructCmdLine();
		this.envArray = envArray;
		this.dir = dir;
	}
	
	public ProcessWrapper(String cmd,String[] envArray,File dir) {
		this.cmd = cmd;
		this.envArray = envArray;
		this.dir = dir;
	}
	public  String getPID() {
		return pid;
	}
	
	public void setOutputHandler(ProcessOutputHandler handler) {
		this.handler = handler;
	}
	
	public void setInputHandler(ProcessInputHandler handler) {
		this.inputHandler = handler;
	}
	
	public  void start(boolean sync,final boolean waitForStream) throws java.io.IOException {
		if(cmds!=null){
			p = Runtime.getRuntime().exec(cmds,envArray,dir);
		}else{
			p = Runtime.getRuntime().exec(cmd,envArray,dir);
		}
		    
		pid = extractProcessId(p);
		
		ProcessEvent startEvent = new ProcessEvent(ProcessEvent.PROCESS_START);
		startEvent.setPid(pid);
		startEvent.setCmd(cmd);
		sendEvent(startEvent);
		
		// The default handler is stored in the field, so it is also used on later starts.
		if(handler==null)
			handler = new DefaultOutputHandler();
		
		// Each stream is drained on its own thread so the process is not stalled by a full output
		// pipe.
		final ProcessOutputReader outReader = new ProcessOutputReader(p.getInputStream(),ProcessOutputHandler.OUTPUT_TYPE_NORMAL,handler);
		final Thread outThread = new Thread(outReader);
		outThread.start();
		final ProcessOutputReader errReader = new ProcessOutputReader(p.getErrorStream(),ProcessOutputHandler.OUTPUT_TYPE_ERROR,handler);
		final Thread errThread = new Thread(errReader);
		errThread.start();
	
			Runnable mainTask = new Runnable() {
				
				public void run() {
					// Stdin is closed in the finally block, so the process sees end of input even
					// when no input handler is set.
					OutputStream out = p.getOutputStream();
					try{
							if(inputHandler != null){
								PrintWriter pw = new PrintWriter(new OutputStreamWriter(out));
								BufferedReader br = inputHandler.input();
								String cmdLine = null;
								try{
									// Each line is flushed at once, so the process receives input
									// as it is read rather than when the writer's buffer fills.
									while((cmdLine = br.readLine())!=null ){
										pw.println(cmdLine);
										pw.flush();
									}
								}finally{
									if(br != null)
										try{br.close();}catch(Exception e){}
								}
							}
							// If waiting is interrupted or piping fails, retCode keeps its
							// previous value, which is -1 on a first run.
							retCode = p.waitFor();
					}catch (InterruptedException e){		
					}catch (IOException e) {
					}finally{
						if(out!=null)
							try{
								out.close();
							}catch(Exception e){}
							// The shutdown event is sent even after an interrupt or an IO failure.
							ProcessEvent endEvent = new ProcessEvent(ProcessEvent.PROCESS_SHUTDOWN);
							endEvent.setPid(pid);
							endEvent.setCmd(cmd);
							endEvent.setRetCode(retCode);												
							sendEvent(endEvent);  
					}
					// Joining guarantees every output line reaches the handler before the task
					// ends; closing the streams instead may drop lines the readers have not yet
					// read.
					if(waitForStream){
						try {
							outThread.join();
							errThread.join();
						} catch (Exception e) {}
				   }else{
					   outReader.close();
					   errReader.close();
				   }		   
				}
				
			};
		
		// With sync the call blocks until the process exits; otherwise it returns right after the
		// start event.
		if(sync){
			mainTask.run();
		}
		else{
			new Thread(mainTask).start();
		}
		
	}
	
	public void stop() {
		// Before start p is null and nothing happens.
		if (p != null) p.destroy();
	} 
	
	public void registerProcessListener(ProcessListener listener) {
		// Null is ignored, while duplicates are kept and notified once per entry.
		if (listener != null) {
			synchronized (listenerList) {
				listenerList.add(listener);
			}
		}
	} 
	
	private String constructCmdLine(){

		// First element appended bare, each later one prefixed by a space and wrapped in double
		// quotes.
		final StringBuffer ret = new StringBuffer();
		int i = 1;
		for(final String cmd : cmds){
			if(i==1){
				ret.append(cmd);
			}else{
				ret.append(" \"").append(cmd).append("\"");
			}
			i++;
		}
		return ret.toString();
	}

	protected void sendEvent(ProcessEvent event) {
		List<ProcessListener> list = null;
		synchronized (listenerList) {
			// Listeners are called on a copy outside the lock, so a listener may register others;
			// its exceptions are swallowed so the rest still run.
			list = new ArrayList<ProcessListener>(listenerList);
		}
		for (ProcessListener listener : list) {
			try {
				listener.onEvent(event);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The process id of the platform Process.
	 */
	private static String extractProcessId(Process process){
		return String.valueOf(process.pid());
	}
	
	
	/**
	 * Static, so the handler and stream type are passed in rather than read from the wrapper.
	 */
	private static class ProcessOutputReader implements Runnable {
         
		private InputStream is = null;
		private int outputType;
		private ProcessOutputHandler handler;
		public ProcessOutputReader(InputStream is,int outputType,ProcessOutputHandler handler) {
			this.is = is;
			this.outputType = outputType;
			this.handler = handler;
		}
			public void run() {
				BufferedReader bufferedReader = null;
				try {
					bufferedReader = new BufferedReader(new InputStreamReader(is));
					String line = null;
					while ((line = bufferedReader.readLine()) != null) {
						// A failing handler is logged as a warning and reading continues with the
						// next line.
						try{this.handler.output(this.outputType, line);}catch(Throwable t){log.warn(t);}
					}
				} catch (IOException e) {
				} finally {
					try {
						if (bufferedReader != null) 
							bufferedReader.close();
					} catch (IOException e) {
					}
				}
					
			}
			
			/**
			 * Called from the main task's thread to end a reader that is still blocked on the
			 * stream.
			 */
			public void close(){
				if(is!=null){
					try {
						is.close();
					} catch (IOException e) {}
				}
			}

	}


   /**
    * Runs synchronously, so stop is only reached after the process has already exited.
    */
   public static void main(String[] args) {
	   BasicConfigurator.configure();
		  
	   ProcessWrapper inst = new ProcessWrapper(new String[]{"cmd","/c","dir"},null,null); 
       
	   inst.registerProcessListener(new ProcessListener() {
			
			public void onEvent(ProcessEvent event) {
				System.out.println(event.getType() + ", " + event.getCmd() + ", " + event.getPid());
				if (event.getType()==ProcessEvent.PROCESS_SHUTDOWN) {
					System.out.println("ret code = " + event.getRetCode());
				}
			}
		});

		try {
			inst.start(true,false);
			
			System.out.println("PID *= " + inst.getPID());
			inst.stop();
		} catch (IOException e) {
			e.printStackTrace();
		}
	   
	   
	   

	}

}
