/*
 * Holds one listener subscription: the listener, an optional filter by class name or by object
 * descriptor, where to run the callback, and the connection context used for deleted objects.
 * `dispatch` checks the event's descriptor with `isRelevant` and then queues a `ContextAdapter`,
 * either in the thread pool or on the Swing event thread. There the event type selects the
 * callback, and the object is loaded from the repository or, for deletions, from the cache.
 * `equals` lets a bare entry, built only with a listener and a filter, find a stored subscription
 * for removal.
 */
package com.hp.clay;

import com.hp.jcore.util.ThreadPool;

import javax.swing.SwingUtilities;

//A class used to keep a model event listener and his filter 
//information together.
class ModelEventListenerEntry
{
    //The model event listener.
    private ModelEventListener listener;
    private boolean handleInSwing=false;
    /**
     * At most one of `objectClassName` and `descriptor` is set by the add/remove calls; the
     * class-name filter takes priority when both are set.
     */
    private String objectClassName=null;
    private StorableObjectDescriptor descriptor=null;
    //Connection context whose cache supplies deleted objects
    ConnectionContext repo_context=null;

    ModelEventListenerEntry(boolean handleInSwing, ModelEventListener listener, String objectClassName,
                StorableObjectDescriptor descriptor, ConnectionContext ctx) 
    {
        this.listener=listener;
        this.objectClassName=objectClassName;
        this.descriptor=descriptor;
        this.handleInSwing=handleInSwing;
                repo_context=ctx;
    } 

    /**
     * Lookup form used for removal: it has no context and handles events off the Swing thread, so
     * it must not be dispatched through.
     */
    ModelEventListenerEntry(ModelEventListener listener, String objectClassName,
                StorableObjectDescriptor descriptor) 
    {
        this.listener=listener;
        this.objectClassName=objectClassName;
        this.descriptor=descriptor;
    } 
	
    //Getter utility functions.
    String getEventCategory() 
    {
    	// The category picks which dispatcher and repository subscription the entry belongs to. A
    	// descriptor filter is therefore grouped under that object's class.
    	if(objectClassName!=null)
    		return(objectClassName);
    	if(descriptor!=null)
    		return(descriptor.getClassName());
    	return null;
    }
    
    //Checks to see if the eventDescriptor matches any filter criteria for this listener.
    boolean isRelevant(StorableObjectDescriptor eventDescriptor) 
    {
    	// Example: an entry with class name "ALL" accepts every event, an entry with class "Order"
    	// accepts only descriptors whose class name is "Order", and a descriptor entry accepts
    	// only an equal descriptor.
    	if(objectClassName==null && descriptor==null)
    		return(true);
    	else
    	{
    		if(objectClassName!=null)
    		{
    		    if(objectClassName.equals("ALL"))
    		        return(true);
    		    if(objectClassName.equals(eventDescriptor.getClassName()))
    			    return(true);
    		}else
    		{
    			if(descriptor.equals(eventDescriptor))
    				return(true);
    		}
    	}
    	return(false);
    }
    
    //Dispatches a relevant event to the listener, either through the
    //thread pool or on the Swing event thread.
    void dispatch(ThreadPool melTP, RepositoryEvent event)
    {
        if(isRelevant(event.getDescriptor()))
        {
            if(!handleInSwing)
            {
                // Work is handed off, so the repository callback never waits on the load or on the
                // listener.
                melTP.addWork(new ContextAdapter(event));
            }else
                SwingUtilities.invokeLater(new ContextAdapter(event));
        }
    }
    
    public boolean equals(Object o)
    {
    	if(o == null || !(o instanceof ModelEventListenerEntry))
    		return false;
    	
    	ModelEventListenerEntry mle = (ModelEventListenerEntry)o;
    	// Listeners are compared by identity, so two instances that compare equal count as
    	// different subscriptions.
    	if(mle.listener != this.listener)
    		return false;
    	
    	//If the other entry has no filter, pass it on through
    	if(mle.objectClassName==null && mle.descriptor==null)
    		return true;    	
    	
    	if(mle.objectClassName!=null && mle.objectClassName.equals(objectClassName))
    		return true;
    	
    	if(mle.descriptor!=null && mle.descriptor.equals(this.descriptor))
    		return true;
    	
    	return false;
    }
    
    public String toString(){
        return("[MLE:"+listener+":"
            +((objectClassName!=null)?(objectClassName):("none"))+":"
            +((descriptor!=null)?(descriptor.toString()):("none"))+"]"
            );
    }
    
    //This inner class makes asynchronous Document event processing
    //possible.
    private abstract  class AbstractContextAdapter implements Runnable 
    {
       
        private StorableObject get(StorableObjectDescriptor sod) 
        {
            return(StorableObject.load(sod));

        }
        private StorableObject getCached(StorableObjectDescriptor sod) 
        {
            // Looks the object up by its database id in the subscriber's connection cache, because
            // a deleted object can no longer be loaded.
            return(repo_context.getCache().get(sod.getDbid()));
        }
        
	protected void dispatch(RepositoryEvent event)
	{
	    // The types are distinct bit values: 1 added, 2 updated, 4 deleted, 16, 32 and 64 for
	    // attribute added, updated and deleted.
	    long eventType=event.getType();
	    StorableObjectDescriptor sod=event.getDescriptor();
	    long startTime=0;
	    if(eventType==1L) //object added
	    {
		StorableObject so=get(sod);
		// The clock starts after the load, so the duration measured below covers only the
		// listener.
		startTime=System.currentTimeMillis();
		if(so!=null)
		   listener.modelObjectAdded(event, so);
		else
		    System.err.println("Event payload can not be loaded: "+sod.toString());
	    }else if(eventType==2L) //object updated
	    {
		StorableObject so=get(sod);
		startTime=System.currentTimeMillis();
		if(so!=null)
		   listener.modelObjectUpdated(event, so);
		else
		    System.err.println("Event payload can not be loaded: "+sod.toString());
	    }else if(eventType==4L) //object deleted
	    {
		//These objects do not exists in the db so do not fetch them from the db
		    try
		    {
			    // A `NullPointerException`, from the cache lookup or from the listener itself, is
			    // caught and ignored, so that deletion is silently not reported.
			    StorableObject so=getCached(sod);
		            startTime=System.currentTimeMillis();
			    listener.modelObjectDeleted(event, so);                       
		     }catch(NullPointerException npe )
		     {
		     } 
	    }else if(eventType==16L) //attribute added
	    {
		// Unlike the object events above, the attribute events pass the loaded object without a
		// null check.
		StorableObject so=get(sod);
		startTime=System.currentTimeMillis();
		listener.modelAttributeAdded(event, so);
	    }else if(eventType==32L) //attribute updated
	    {
		StorableObject so=get(sod);
		startTime=System.currentTimeMillis();
		listener.modelAttributeUpdated(event, so);
	    }else if(eventType==64L) //attribute deleted
	    {
		StorableObject so=get(sod);
		startTime=System.currentTimeMillis();
		listener.modelAttributeDeleted(event, so);
	    }
	    // The timing is reported only off the Swing thread. Example: a listener that takes 150 ms
	    // is logged, while one that takes 100 ms is not.
	    if(!SwingUtilities.isEventDispatchThread())
	    {
		    long duration=(System.currentTimeMillis()-startTime);
		    if(duration>100)
		    {
		        System.err.println("DispatchModelEvent::ModelEventListener took excessive time("+duration+"ms) for type "+eventType+"\n\tclassname="+listener.getClass().getName()+"\n\tevent="+event.toString());
		    }	
	    }
	   		
	} 
    }
    private class ContextAdapter extends AbstractContextAdapter
    {
      
        private RepositoryEvent event;
      
        ContextAdapter(RepositoryEvent event)
        {
            this.event=event;
        }
       
	public void run()
	{
	    dispatch(event);
	}   
    }
    
}
