/*
 * Worker thread that delivers queued BaseMessages to one FifoCallback, one at a time in queue
 * order. Post adds from any thread, at the front when ontop is set. Fetch blocks on the gate and
 * resets it once the queue is drained. After Stop, Post refuses messages and run exits without
 * delivering what is still queued.
 */
package com.gartero.dUtil.os;

import com.gartero.dUtil.messages.BaseMessage;
import com.gartero.dUtil.utils.Dlog;

import java.util.LinkedList;
import java.util.List;

public class Fifo extends DThread {
    
    private FifoCallback mFifoCallback;
    private List<BaseMessage> mMsgs;
    
    private Lock mFifoLock;
    private Lock mCallbackLock;
    private String mName;
    private Condition mGate;

    public Fifo() {
        mGate = new Condition();
        mFifoCallback = null;
        mName = "FIFO";

        mMsgs = new LinkedList<BaseMessage>();

        mFifoLock = new Lock();
        mCallbackLock = new Lock();
    }

    public final boolean Post(BaseMessage msg) {
        return Post(msg, false);
    }

    public final boolean Post(BaseMessage msg, boolean ontop)
    {
    	// Once stopped, nothing is queued for a thread that will no longer fetch.
    	if (Stopped())
            return false;
  
        mFifoLock.Acquire();
        if (ontop) {           
            mMsgs.add(0 , msg);
        } else {        	
            mMsgs.add(msg);
        }
       
        // wake the consumer when the queue goes from empty to non-empty
        if (mMsgs.size() == 1)
            mGate.Signal();

        mFifoLock.Release();
        
        return true;
    }

    /**
     * Waits for any delivery in progress, since run holds the same lock while calling the
     * callback.
     */
    public void Callback(FifoCallback cb)
    {
        mCallbackLock.Acquire();
        mFifoCallback = cb;
        mCallbackLock.Release();
    }

	/**
	 * The empty check is made without the lock. A message posted just after it still sets the
	 * gate, which only a draining Fetch resets, so Wait returns at once.
	 */
	private BaseMessage Fetch() {
    	BaseMessage Msg = null;
        if (Stopped()) {         
            return Msg;
        }
        if (mMsgs.isEmpty()) {         
            mGate.Wait();
        }
        if (Stopped()) {        	
            return Msg;
        }

        mFifoLock.Acquire();
        Msg = mMsgs.remove(0);
        
        
        if (mMsgs.isEmpty()) {           
            mGate.Reset();
        }
      
        mFifoLock.Release();
        return Msg;
    }

    /**
     * Also opens the gate, so a Fetch waiting on an empty queue sees the stop and the thread ends.
     */
    public void Stop() {
        super.Stop();
        mGate.Signal();
    }

    void SetName(String name) {
        mName = name;
    }

    public void run() {

    	try {
    		while (true) {
    			if (Stopped()) {
    				break;
				}
    			
    			BaseMessage Msg = Fetch();

    			if (Msg == null)
    				break;
    			mCallbackLock.Acquire();
    			try {
    				if (mFifoCallback != null) {
    					mFifoCallback.Callback(Msg);
    				}
    			} finally {
    				mCallbackLock.Release();
    			}
    			
    			if (Stopped()) {
    				break;
				}
    		}
    	} catch (Exception e) {
    		Dlog.log("Exception in Fifo run() : "+e.getMessage());
		}

    }

}
