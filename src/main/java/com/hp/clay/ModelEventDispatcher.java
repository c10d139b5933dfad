package com.hp.clay;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.util.ThreadPool;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * One instance per event category, kept in categoryDispatchers. A category is an object class name
 * or "ALL".
 */
public final class ModelEventDispatcher {
    private static Hashtable<String, ModelEventDispatcher> categoryDispatchers=new Hashtable<String, ModelEventDispatcher>();
    private String category;

    //A list of ModelEventListenerEntries for the 
    //given category.
    private Vector<ModelEventListenerEntry> listeners=new Vector<ModelEventListenerEntry>();
    
    private JCoreEventListener jcoreEventListener=null;

    //Thread pool used to dispatch model events.
    private static ThreadPool melTP=new ThreadPool("ModelEventListenerEntry", 1, 1, 5*60*1000L);
  
    /**
     Adds the specified <code>ModelEventListener</code> as a receiver
     for the events of all objects, of every class (category "ALL").
     
     @param listener The <code>ModelEventListener</code>.
     */
    public static void addListener(ModelEventListener listener){
        // "ALL" entries sit under their own category and match every class in isRelevant.
        addListener(listener, "ALL");
    }
    
    /**
     Adds the specified <code>ModelEventListener</code> as a receiver
     for the events of all objects, of every class (category "ALL").  You may
     asynchronously handle the events using the Swing event thread.
     
     @param handleInSwing Should this event listener handle events in
     the Swing thread, false=Process Event Asynchronously(default), true=Handle In Swing Thread.
     @param listener The <code>ModelEventListener</code>.
     */
    public static void addListener(boolean handleInSwing, ModelEventListener listener){
    	addListener(handleInSwing, listener, "ALL");
    }
    
    /**
     Adds the specified <code>ModelEventListener</code> as a receiver
     for all events for the object type specified by the clazz param.
     
     @param listener The <code>ModelEventListener</code>.
     @param clazz The type of object to receive events about.
     */
    public static <E extends StorableObject> void addListener(ModelEventListener listener, Class<E> clazz){
    	// The current repository context is captured here. Deleted-object callbacks later read the
    	// object from that context's cache.
    	subscribe(new ModelEventListenerEntry(false, listener, clazz.getName(), 
                null, Repository.currentContext()));
    }
    
    /**
     Adds the specified <code>ModelEventListener</code> as a receiver
     for all events for the object type specified by the objectClassName param.
     
     @param listener The <code>ModelEventListener</code>.
     @param objectClassName The type of object to receive events about.
     */
    public static void  addListener(ModelEventListener listener, 
                String objectClassName)
    {
        subscribe(new ModelEventListenerEntry(false, listener, objectClassName, 
                null, Repository.currentContext()));
    }
    
    /**
     Adds the specified <code>ModelEventListener</code> as a receiver for
     the specified object.
     
     @param listener The <code>ModelEventListener</code>.
     @param descriptor The descriptor for the object <code>ModelEventListener</code>
     wishes to receive events about.
     */
    public static void addListener(ModelEventListener listener, StorableObjectDescriptor descriptor){
        // The category is the descriptor's class name, so this entry shares a dispatcher with
        // class-wide listeners of that class and is narrowed by isRelevant.
        subscribe(new ModelEventListenerEntry(false, listener, null, 
                descriptor, Repository.currentContext()));
    }
    
    /**
     Adds the specified <code>ModelEventListener</code> as a receiver
     for all events for the object type specified by the clazz param.  You may
     asynchronously handle the events using the Swing event thread.
     
     @param listener The <code>ModelEventListener</code>.
     @param clazz The type of object to receive events about.
     @param handleInSwing Should this event listener handle events in
     the Swing thread, false=Process Event Asynchronously(default), true=Handle In Swing Thread.
     */
    public static <E extends StorableObject> void addListener(boolean handleInSwing, ModelEventListener listener, Class<E> clazz){
    	subscribe(new ModelEventListenerEntry(handleInSwing, listener, clazz.getName(), null, Repository.currentContext()));
    }
    
    /**
     Adds the specified <code>ModelEventListener</code> as a receiver
     for all events for the object type specified by the objectClassName param.  You may
     asynchronously handle the events using the Swing event thread.
     
     @param listener The <code>ModelEventListener</code>.
     @param objectClassName The type of object to receive events about.
     @param handleInSwing Should this event listener handle events in
     the Swing thread, false=Process Event Asynchronously(default), true=Handle In Swing Thread.
     */
    public static void  addListener(boolean handleInSwing, ModelEventListener listener, 
    		String objectClassName){
    	subscribe(new ModelEventListenerEntry(handleInSwing, listener, objectClassName, null, Repository.currentContext()));
    }
    
    /**
     Adds the specified <code>ModelEventListener</code> as a receiver for
     the specified object.  You may asynchronously handle the events
     using the Swing event thread.
     
     @param listener The <code>ModelEventListener</code>.
     @param descriptor The descriptor for the object <code>ModelEventListener</code>
     wishes to receive events about.
     @param handleInSwing Should this event listener handle events in
     the Swing thread, false=Process Event Asynchronously(default), true=Handle In Swing Thread.
     */
    public static void  addListener(boolean handleInSwing, ModelEventListener listener, 
    		StorableObjectDescriptor descriptor){
    	subscribe(new ModelEventListenerEntry(handleInSwing, listener, null, descriptor, Repository.currentContext()));
    }
    
    /**
     * Removal entries carry no context and no Swing flag. Matching uses listener identity and the
     * filter only.
     */
    public static <E extends StorableObject> void removeListener(ModelEventListener listener, Class<E> clazz) {
        unsubscribe(new ModelEventListenerEntry(listener, clazz.getName(), null));
    }
    
	public static void removeListener(ModelEventListener listener, String objectClassName) {
		unsubscribe(new ModelEventListenerEntry(listener, objectClassName,
				null));
	}
	
	public static void removeListener(ModelEventListener listener,
			StorableObjectDescriptor descriptor) {
		unsubscribe(new ModelEventListenerEntry(listener, null, descriptor));
	}
	
	/**
	 * Both subscribe and unsubscribe lock the class, so map creation and hooking up the repository
	 * listener cannot race. The hook is made only when the list goes from empty to one entry, and
	 * an entry equal to an existing one is not added twice.
	 */
	private static synchronized void subscribe(ModelEventListenerEntry listenerEntry) {
		String category = listenerEntry.getEventCategory();
		ModelEventDispatcher med = categoryDispatchers.get(category);
		if (med == null) {
			med = new ModelEventDispatcher(category);
			categoryDispatchers.put(category, med);
		}
		if (med.listeners.size() == 0)
			RepositoryEvent.addListener(category, med.jcoreEventListener);
		if (!med.listeners.contains(listenerEntry))
			med.listeners.add(listenerEntry);
	}
	
	/**
	 * An unknown category is ignored. When the last entry leaves, the repository listener is
	 * unhooked, but the dispatcher stays in the map and is hooked again on the next subscribe.
	 */
	private static synchronized void unsubscribe(ModelEventListenerEntry listenerEntry) {
		String category = listenerEntry.getEventCategory();
		ModelEventDispatcher med = categoryDispatchers.get(category);
		if (med == null)
			return;
		med.listeners.remove(listenerEntry);
		if (med.jcoreEventListener != null && med.listeners.size() == 0)
			RepositoryEvent.removeListener(category, med.jcoreEventListener);
	}
    
    /**
     * Runs for each repository event of this category. The list lock is held during the hand-off,
     * so subscribers wait only while events are queued, not while listeners run.
     */
    private class JCoreEventListener extends LocalEventListener {
        public void processEvent(SEvent event) {
            // The payload must be a RepositoryEvent; anything else throws ClassCastException.
            RepositoryEvent re=(RepositoryEvent)(event.getPayload());
            //Hand the event to each listener entry; delivery is asynchronous.
            synchronized(listeners) {
            	Iterator<ModelEventListenerEntry> it=listeners.iterator();
            	while(it.hasNext()) {
            		it.next().dispatch(melTP,re);
            }
            }
        }
    }
    
    private ModelEventDispatcher(String category) 
    {
        this.category=category;
        // Created eagerly so that subscribe always has a listener to hook.
        jcoreEventListener=new JCoreEventListener();
    }   
}
