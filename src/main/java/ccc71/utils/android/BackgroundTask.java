package ccc71.utils.android;

import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import ccc71.at.at_application;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generic class for running actions on background executors, in the style of an AsyncTask.
 * Results and progress updates are posted through a shared handler.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

	/**
	 * Threads are named "worker_task #n" from 1. Each factory has its own counter, so both pools
	 * can have a "#1".
	 */
	private static final ThreadFactory poolThreadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(r, "worker_task #" + counter.getAndIncrement());
        }
    };
    
	/**
	 * Capacity 10: ThreadPoolExecutor adds threads beyond the 5 core threads only once this queue
	 * is full, up to 128. Past that, execute throws RejectedExecutionException.
	 */
	private static final BlockingQueue<Runnable> poolQueue = 
						new LinkedBlockingQueue<Runnable>(10);
    
    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    private static final Executor poolExecutor = 
                new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, poolQueue, poolThreadFactory);

	private static final ThreadFactory serialThreadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(r, "worker_task #" + counter.getAndIncrement());
        }
    };
    
	/**
	 * Same shape as the pool above but with its own queue and threads, so executeSerial load does
	 * not fill poolQueue.
	 */
	private static final BlockingQueue<Runnable> serialQueue = 
						new LinkedBlockingQueue<Runnable>(10);

	/**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    private static final Executor serialPoolExecutor = 
                new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, serialQueue, serialThreadFactory);

    /**
     * An {@link Executor} that executes tasks one at a time in serial
     * order.  This serialization is global to a particular process.
     */
    private static final Executor serialExecutor = new SerialExecutor();    

    /**
     * Created when the class loads with the no-argument Handler constructor. It binds to that
     * thread's Looper, and all results and progress are delivered on that thread.
     */
    private static final MessageHandler messageHandler = new MessageHandler();

    /**
     * Used by execute2; runs tasks one at a time in submission order.
     */
    private static volatile Executor defaultExecutor = serialExecutor;

    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    /**
     * A {@link android.os.Handler} class to post results and progress updates.
     */
    private static final class MessageHandler extends Handler {
        
        @Override
        public void handleMessage(Message msg) {
        	// Errors are reported rather than thrown, so one failing callback does not stop the
        	// handler thread.
        	try {
		        TaskResult<?> result = (TaskResult<?>) msg.obj;
		        switch (msg.what) {
		            case MESSAGE_POST_RESULT:
			        	try {
			                // There is only one result
			                if (result.task.future.isCancelled()) {                		
			                    result.task.onCancelled();
			                } else {
			                    result.task.onPostExecute(result.data[0]);
			                }
			        	}
			        	catch(Throwable e) {
			        		at_application.handleException(e);
			        	}
		            	// Set even when the callback threw, so the task cannot be executed again.
		            	result.task.status = Status.FINISHED;
	                	break;
		            case MESSAGE_POST_PROGRESS:
		            	try {
		            		result.task.onProgressUpdate(result.data);
		            	}
		            	catch(Throwable e) {
			        		at_application.handleException(e);
			        	}
	                	break;
		        }
        	}
        	catch (Throwable e) {
        		at_application.handleException(e);
        	}
        }
    }

    private static class TaskResult<Data> {
        final BackgroundTask task;
        final Data[] data;

        /**
         * A result travels as a one-element array; progress passes its varargs array through.
         */
        @SafeVarargs TaskResult(BackgroundTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    
    /** Indicates the current status of the task.
     */
    public static final class Status {
        /**
         * Task is waiting to be executed.
         */
    	public static final int PENDING = 1;
    	
        /**
         * Task is running.
         */
    	public static final int RUNNING = 2;
    	
        /**
         * Task has finished.
         */
    	public static final int FINISHED = 3;
    	
        private Status() {}
    }
    
    // Public Constructors
    public BackgroundTask(int priority) {
        worker = new WorkerCallable<Params, Result>() {
            public Result call() {
        		// Set before doInBackground, so done() knows call() ran and already posted the
        		// result. This prevents a second post.
        		invoked.set(true);
        		Process.setThreadPriority(priority);
                Result result;
                try {
                    result = doInBackground(params);
                } finally {
                    // Pool threads are reused, so the priority is put back to background after
                    // doInBackground ends, even when it throws.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                }
                return postResult(result);
            }
        }; 

		future = new FutureTask<Result>(worker) {
            @Override
            protected void done() {
                try {
                	Result result = get();
                    // Posts only when call() never ran. Otherwise the result was already posted
                    // from call().
                    if (!invoked.get())
                        postResult(result);
                    return;
                } catch (InterruptedException e) {
                    Log.w("worker_task", e);
                } catch (ExecutionException e) {
                	at_application.handleException(e);
                } catch (CancellationException e) {
                	// Cancelled before call() ran: null is posted so the handler still invokes
                	// onCancelled and marks the task FINISHED.
                	if (!invoked.get()) {
                		postResult(null);
                	}
                } catch (Throwable t) {
                	at_application.handleException(t);
                }
            }
        };
    }
    
    /**
     * Creates a task running at background thread priority.
     */
    public BackgroundTask() {
        this(Process.THREAD_PRIORITY_BACKGROUND);
    }
        
    private Result postResult(Result result) {
		messageHandler.obtainMessage(MESSAGE_POST_RESULT,
                new TaskResult<Result>(this, result)).sendToTarget();
        return result;
    }

    // Public Methods
    /**
     * Attempts to cancel execution of this task.  This attempt will
     * fail if the task has already completed, already been cancelled,
     * or could not be cancelled for some other reason. If successful,
     * and this task has not started when <tt>cancel</tt> is called,
     * this task should never run. If the task has already started,
     * then the <tt>mayInterruptIfRunning</tt> parameter determines
     * whether the thread executing this task should be interrupted in
     * an attempt to stop the task.
     *
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this
     * task should be interrupted; otherwise, in-progress tasks are allowed
     * to complete.
     *
     * @return <tt>false</tt> if the task could not be cancelled,
     * typically because it has already completed normally;
     * <tt>true</tt> otherwise
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @SafeVarargs public final BackgroundTask<Params, Progress, Result> execute2(Params... params) {
        return executeTask(defaultExecutor, params);
    }
    
    @SafeVarargs public final BackgroundTask<Params, Progress, Result> executeSerial(Params... params) {
    	if (serialQueue.size() >= 20) {
    		return executeTask(serialExecutor, params);
    	}
    	// If the pool rejects the task, it falls back to the serial executor.
    	try {
            return executeTask(serialPoolExecutor, params);
    	}
    	catch (RejectedExecutionException e) {
    		// executeTask already set RUNNING, ran onPreExecute and stored the parameters before the
    		// rejection, so the task is handed straight to the serial executor.
    		serialExecutor.execute(future);
    		return this;
    	}
    }   
    
    @SafeVarargs public final BackgroundTask<Params, Progress, Result> executePool(Params... params) {
    	if (poolQueue.size() >= 20) {
    		return executeTask(serialExecutor, params);
    	}
    	try {
            return executeTask(poolExecutor, params);        
    	}
    	catch (RejectedExecutionException e) {
    		// As in executeSerial, the task that the pool rejected goes straight to the serial executor.
    		serialExecutor.execute(future);
    		return this;
    	}    	
    }   
    
    @SafeVarargs private final BackgroundTask<Params, Progress, Result> executeTask(Executor exec, Params... params) {
        // A task runs at most once; only PENDING passes.
        switch (status) {
            case Status.RUNNING:
                throw new IllegalStateException("Cannot execute task:"
                        + " the task is already running.");
            case Status.FINISHED:
                throw new IllegalStateException("Cannot execute task:"
                        + " the task has already been executed "
                        + "(a task can be executed only once)");
        }

        status = Status.RUNNING;

        // Runs on the calling thread, before the task is handed to the executor.
        onPreExecute();

        // Parameters are stored before submission so the worker sees them when call() runs.
        worker.params = params;
        exec.execute(future);
        return this;
    }    
    
    @SuppressWarnings("unchecked") protected void publishProgress(Progress... values) {
        // Progress published after cancellation is dropped.
        if (!future.isCancelled()) {
			messageHandler.obtainMessage(MESSAGE_POST_PROGRESS,
                new TaskResult<Progress>(this, values)).sendToTarget();
	}
    }

    protected void onProgressUpdate(Progress... values) {
    }
    
    // Abstract Methods
    /**
     * Override this method to perform a computation on a background thread. 
     * The values passed to this method are the ones passed to the 
     * execute methods. 
     *
     * @param params The parameters of the task.
     *
     * @return A result, defined by the subclass of this task.
     *
     * @see #onPreExecute()
     * @see #onPostExecute
     */
    protected abstract Result doInBackground(Params... params);
        
    /** 
     * Override this method to perform an action before the 
     * computation is started on a background thread. 
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    protected void onPreExecute() {
    }
    
    /**
     * Override this method to perform an action once the 
     * computation is finished on a background thread. 
     *
     * @param result The result of the operation computed by doInBackground.
     *
     * @see #onPreExecute
     * @see #doInBackground
     */
    protected abstract void onPostExecute(Result result);

    protected void onCancelled() {
           
    }
    
    // Public Fields
    public final FutureTask<Result> future;
    
    /**
     * PENDING until executeTask sets RUNNING; set to FINISHED on the handler thread when the
     * result is delivered.
     */
    public volatile int status = Status.PENDING;
    
    // Private Constants
    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    // Private Fields
    private final AtomicBoolean invoked = new AtomicBoolean();
    private final WorkerCallable<Params, Result> worker;
    
    /**
     * An {@link Executor} that executes tasks one at a time in serial
     * order.  This serialization is global to a particular process.
     */
    private static class SerialExecutor implements Executor {
        final ArrayList<Runnable> tasks = new ArrayList<Runnable>();
        Runnable active;

        /**
         * Each runnable is wrapped so the next one is scheduled after it ends, even if it throws.
         * Only one runs at a time, on poolExecutor.
         */
        public synchronized void execute(final Runnable r) {
            tasks.add(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // Takes the head of the list. Active becomes null when it is empty, so the next
            // execute restarts the chain.
            if ((active = tasks.isEmpty() ? null : tasks.remove(0)) != null) {
                try {
                	poolExecutor.execute(active);
                }
                catch (RejectedExecutionException e) {
                	at_application.handleException(e);
                	// The rejected task runs on its own thread instead; when it ends, it schedules
                	// the next queued task as usual.
                	serialThreadFactory.newThread(active).start();
                }
            }
        }
    }
    
}
