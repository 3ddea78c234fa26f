/*
 * Drives one native xine stream on a shared engine. The constructor opens an audio driver, and a
 * video driver only when a view is given. It creates the stream from those ports and starts a
 * native listener thread that calls back into callback. The running flag, guarded by runningMutex,
 * links the caller's thread to that listener thread: start sets it, and the playback-finished
 * event clears it and wakes any playOnce waiting on the mutex. Playback, volume, channel and info
 * methods read or set stream parameters through XineLib, and dispose releases the stream, queue
 * and ports.
 */
package org.welmeria;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * Controls a single Stream within a xine instance
 */
public class XineController implements XineLib.Xine_event_listener_cb_t {
    
    /**
     * Native handles are created in the constructor and released in dispose; vo_port stays null
     * when no view was given.
     */
    private XineLib.Xine_stream_t stream;
    private XineLib.Xine_video_port_t vo_port;
    private XineLib.Xine_audio_port_t ao_port;
    private XineLib.Xine_event_queue_t event_queue;
    
    private Xine engine;
    private XineVideoView view;
    private XineEventListener xineEventListener = null;
    
    /**
     * True from a start call until stop or a playback-finished event; isPlaying also requires the
     * stream not to be paused.
     */
    private boolean running = false;
    /**
     * Monitor for running: playOnce waits on it, and callback notifies on it from the listener
     * thread.
     */
    private Object runningMutex = new Object();

    // may be set to something else, e.g. "oss" or "xshm"
    final static String vo_driver =  "auto"; 
    final static String ao_driver = "auto";
    
    // enable verbose output for xine engine   
    public static boolean xine_debug_output = false;

    /**
     * create new stream
     */
    protected XineController( Xine engine, XineVideoView view){

        //
        // init video output
        //
        int visualType = XineLib.XINE_VISUAL_TYPE_NONE;
        Pointer visualData = null;
        this.view = view;
        
        this.engine = engine;
         
        // init engine
        if (view != null) {
            // With no visual type and no visual data, the driver is opened without a window to
            // draw to.
            vo_port  = XineLib.INSTANCE.xine_open_video_driver( engine.getXineEngine(), XineController.vo_driver, visualType, visualData);
            if (vo_port == null)
                System.out.println ("Unable to initialize '" + XineController.vo_driver + "' video driver. Giving up.\n");
        }
        
        // 
        // init audio output
        //
        
        System.out.println ("xine_open_audio_driver");
        
        // A null port is only reported; construction continues and the stream is created with the
        // null port.
        ao_port  = XineLib.INSTANCE.xine_open_audio_driver( engine.getXineEngine(), XineController.ao_driver, null);
        if (ao_port == null)
            System.out.println ("Unable to initialize '" + XineController.ao_driver + "' audio driver. Giving up.\n");
        
        // 
        // init stream
        //
        
        System.out.println ("xine_stream_new");
        
        stream = XineLib.INSTANCE.xine_stream_new(engine.getXineEngine(), ao_port, vo_port);
        
        // set xine verbose output 
        if (xine_debug_output){
            // The static debug flag is read only here, so it must be set before a controller is
            // created to affect that stream.
            XineLib.INSTANCE.xine_set_param(stream, XineLib.XINE_PARAM_VERBOSITY, XineLib.XINE_VERBOSITY_DEBUG);
        }
        
        // 
        // create Xine Event Queue
        //
        System.out.println ("xine event queue");
        
        // The queue collects this stream's events; the listener thread started next hands each one
        // to callback on a native thread.
        event_queue = XineLib.INSTANCE.xine_event_new_queue(stream);        

        // create event listener thread that calls back into this controller
        XineLib.INSTANCE.xine_event_create_listener_thread(event_queue, this, null);
        
        //
        // and finally, register controller object for videoview
        //
        
        if (view != null){
            view.registerXineController(this);
        }
    }
    
    
    public XineLib.Xine_stream_t getNativeStream(){
        return stream;
    }
    
    
    //
    // Media Manipulation
    //
    
    /**
     * Open media item. To play it, call start()
     * 
     * @param mrl
     */
    
    public void open(String mrl){
        XineLib.INSTANCE.xine_open(stream, mrl);
    }
    
    /**
     * Start Playback of current opened item
     */
    
    public void start(){
        // xine_play and setting the flag happen under one lock, so callback cannot clear running
        // between them.
        synchronized (runningMutex) {
            XineLib.INSTANCE.xine_play(stream, 0, 0);
            running = true;
        }
    }
    
    /**
     * Start Playback at pos or time millis 
     * 
     * @param startPos
     * @param startTime
     */
    
    public void start(int startPos, int startTime){
        // Here the flag is set under the lock first, and xine_play runs after the lock is
        // released.
        synchronized (runningMutex) {
            running = true;
        }
        XineLib.INSTANCE.xine_play(stream, startPos, startTime);        
    }


    public void stop(){
    	synchronized (runningMutex) {
    		// stop clears the flag and notifies, so a thread waiting in playOnce wakes and returns.
    		XineLib.INSTANCE.xine_stop(stream);
    		running = false;
    		runningMutex.notifyAll();
    	}
    }

    public boolean isPaused(){
        // Paused means the speed parameter equals XINE_SPEED_PAUSE (0); any other speed counts as
        // not paused.
        return XineLib.INSTANCE.xine_get_param(stream, XineLib.XINE_PARAM_SPEED) == XineLib.XINE_SPEED_PAUSE;
    }

    public void pause(){
        if (isPlaying() && !isPaused()){
            XineLib.INSTANCE.xine_set_param(stream, XineLib.XINE_PARAM_SPEED, XineLib.XINE_SPEED_PAUSE);
        }
    }

    public void resume(){
        // Resuming always sets XINE_SPEED_NORMAL (4), so the stream comes back at normal speed
        // whatever speed it had before the pause.
        if (isPaused()){
            XineLib.INSTANCE.xine_set_param(stream, XineLib.XINE_PARAM_SPEED, XineLib.XINE_SPEED_NORMAL);
        }
    }
    
    public boolean isPlaying(){
        // Example: after start, running is true; pause then makes isPaused true, so this returns
        // false until resume.
        return running && !isPaused();
    }

	/**
     * Starts playback and returns after playback end
     */
    
    public void playOnce(){
        // Java monitors are reentrant, so start can take runningMutex again while this method
        // holds it.
        synchronized (runningMutex) {
            if (!running){
                // start playback
                start();
            }
            // The loop re-checks running after every wake-up, so spurious wake-ups lead back to
            // waiting; an interrupt restores the thread's flag and returns.
            while (running) {
                try {
                    // wait releases runningMutex, letting callback take it to clear running and
                    // notify.
                    runningMutex.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Starts playback at pos/time and returns after playback end
     * @param startPos
     * @param startTime
     */
    
    public void playOnce(int startPos, int startTime){
        // Same waiting scheme as playOnce(), but playback starts at the given position or time
        // instead of the beginning.
        synchronized (runningMutex) {
            if (!running){
                // start playback
                start(startPos, startTime);
            }
            while (running) {
                try {
                    runningMutex.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
    
    // streamLength in millisecs, posStream in 0-65535
    public int getStreamLength(){
        IntByReference posStreamRef = new IntByReference();
        IntByReference posTimeRef = new IntByReference();
        IntByReference lengthTimeRef = new IntByReference();
        // xine_get_pos_length fills all three out-parameters; the code treats a result of 1 as
        // valid, and any other result gives a length of 0.
        if (XineLib.INSTANCE.xine_get_pos_length(stream, posStreamRef, posTimeRef, lengthTimeRef) == 1) return lengthTimeRef.getValue();
        else return 0;
    }
    
    /**
     * @return Current stream pos in millisec. Returns -1 if stream position is unknown
     */
    public int getStreamPos(){
        IntByReference posStreamRef = new IntByReference();
        IntByReference posTimeRef = new IntByReference();
        IntByReference lengthTimeRef = new IntByReference();
        // Same query as getStreamLength, but returns the elapsed time, or -1 when the position is
        // unknown.
        if (XineLib.INSTANCE.xine_get_pos_length(stream, posStreamRef, posTimeRef, lengthTimeRef) == 1) return posTimeRef.getValue();
        else return -1;
    }
    
    /**
     * @returns true if stream contains video 
     */

    public boolean hasVideo(){
        // Any nonzero stream info value counts as true.
        return XineLib.INSTANCE.xine_get_stream_info(stream, XineLib.XINE_STREAM_INFO_HAS_VIDEO) != 0; 
    }
    
    /**
     * @returns true if stream contains audio 
     */
    
    public boolean hasAudio(){
        return XineLib.INSTANCE.xine_get_stream_info(stream, XineLib.XINE_STREAM_INFO_HAS_AUDIO) != 0; 
    }
    
    //
    // Misc
    //
    
    /**
     * Terminates usage of this controller
     */
    
    public void dispose(){
        // dispose render input
        XineLib.INSTANCE.xine_stop(stream);
        
        // unregister video view listener
        if (view != null) view.unregisterXineController();
        
        // dispose event queue
        XineLib.INSTANCE.xine_event_dispose_queue(event_queue);
        
        // dispose stream 
        XineLib.INSTANCE.xine_close(stream);
        // The stream is closed and disposed before the ports it was created with are closed below,
        // and the event queue is already disposed by then.
        XineLib.INSTANCE.xine_dispose(stream);
        
        // dispose xine outputs
        if (ao_port != null) XineLib.INSTANCE.xine_close_audio_driver(engine.getXineEngine(),ao_port);
        // Each port is closed only if it was opened, since either can be null.
        if (vo_port != null) XineLib.INSTANCE.xine_close_video_driver(engine.getXineEngine(),vo_port);
    }
    
    /**
     * Sets any Xine param, useful values are found in XineLib
     * 
     *@param param
     *@param value
     */
    public void setParam(int param, int value){
        XineLib.INSTANCE.xine_set_param(stream, param, value);
    }
    
    /**
     * Increase volume by one
     */
    public void volumeUp(){
        volumeUp(1);
    }
    
    /**
     * Increase volume by amount
     * 
     * @param amount
     */
    
    public void volumeUp(int amount){
        // There is no range check here; setVolume clamps the sum, e.g. volume 98 plus 5 sets 100.
        setVolume(getVolume() + amount);
    }

    /**
     * Decrease volume by one
     */
    public void volumeDown(){
        volumeDown(1);
    }
    
    /**
     * Decrease volume by amount
     * 
     * @param amount
     */
    
    public void volumeDown( int amount ){
        // This is also clamped by setVolume, e.g. volume 2 minus 5 sets 0.
        setVolume(getVolume() - amount);
    }
    
    /**
     * Set volume to amount - between range 0 and 100
     * 
     * @param amount
     */
    
    public void setVolume( int amount ){
        // Out-of-range values are clamped, not rejected: 120 becomes 100 and -7 becomes 0.
        if (amount > 100) amount = 100;
        else if (amount < 0) amount = 0;
        XineLib.INSTANCE.xine_set_param(stream, XineLib.XINE_PARAM_AUDIO_VOLUME, amount);
    }
    
    /**
     * @returns the volume - between range 0 and 100
     */
    
    public int getVolume( ){
        return XineLib.INSTANCE.xine_get_param(stream, XineLib.XINE_PARAM_AUDIO_VOLUME);
    }

    /**
     * @returns number of logical audio channels
     */

    public int getNrAudioChannels() {
        return XineLib.INSTANCE.xine_get_stream_info(stream, XineLib.XINE_STREAM_INFO_AUDIO_CHANNELS);
    }
    
    /**
     * @returns maximum number of logical audio channels
     */
    
    public int getMaxAudioChannels() {
        return XineLib.INSTANCE.xine_get_stream_info(stream, XineLib.XINE_STREAM_INFO_MAX_AUDIO_CHANNEL);
    }

    /**
     * @return current audio channel
     */
    
    public int getAudioChannel( ) {
        return XineLib.INSTANCE.xine_get_param( stream, XineLib.XINE_PARAM_AUDIO_CHANNEL_LOGICAL );
    }

    /**
     * Set logical audio channel
     * @param channel
     */

    public void setAudioChannel( int channel ) {
        XineLib.INSTANCE.xine_set_param( stream, XineLib.XINE_PARAM_AUDIO_CHANNEL_LOGICAL, channel );
    }
    
    /**
     * Register a listener that receives notifications thru handleXineEvent(int, byte[])
     * 
     * @param xineEventListener
     */
    
    public void registerXineEventListener( XineEventListener xineEventListener ){
        // Only one listener is kept: a new registration replaces the old one, and passing null
        // stops notifications because callback checks for null.
        this.xineEventListener = xineEventListener;
    }
    
    //
    // Internal Functions
    //
    
    // native dispatchXineEvents
    public native void dispatchXineEvents(long xineEngine, long xineStream);

    // callback for Xine Event Listener
    public void callback(com.sun.jna.Pointer userData, XineLib.Xine_event_t event) {
        // Runs on xine's listener thread, not the caller's; running is changed only under
        // runningMutex here.
        switch(event.type){
            case XineLib.XINE_EVENT_UI_PLAYBACK_FINISHED:
                synchronized (runningMutex) {
                    running = false;
                    // notifyAll wakes every thread blocked in playOnce so each one re-checks
                    // running and returns.
                    runningMutex.notifyAll();
                }
                break;
            default:
                break;
        }
        if (xineEventListener != null){
            // Every event type is forwarded after the finished handling, always with null event
            // data.
            xineEventListener.handleXineEvent(event.type, null);
        }
    }
}
