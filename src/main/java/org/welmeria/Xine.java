/*
 * Wraps one native xine engine as a lazily created, process-wide instance. The first getXine call
 * creates the engine, loads the user's config and initializes it. Controllers take the native
 * handle from getXineEngine to open drivers and streams. dispose shuts the engine down and clears
 * the shared reference.
 */
package org.welmeria;

public class Xine {
    static Xine xine = null;
    
    XineLib.Xine_t xineEngine;
    boolean backendInitialized = false;
    
    private Xine(){
        // xine init
        xineEngine = XineLib.INSTANCE.xine_new();
        // The config path is built from the user.home system property, e.g. a home of /home/u
        // gives /home/u/.xine/config.
        String xine_config = System.getProperty("user.home") + "/.xine/config";
        XineLib.INSTANCE.xine_config_load(xineEngine, xine_config);
        // The config is loaded before xine_init so the engine starts with the user's settings.
        XineLib.INSTANCE.xine_init(xineEngine);
    }  

    /** 
     * @returns a shared Xine instace. In general, an application
     * only creates a single Xine instance that is then shared between
     * a bunch of XineContoller objects. 
     */

    public static Xine getXine(){
        if (xine == null){
            xine = new Xine();
        }
        return xine;
    }
    
    /**
     * @returns the xine-java version
     */
    public static String getLibXineJavaVersion(){
        return "0.1.0";
    }
    
    /**
     * @returns the xine library version this xine-java version is working with
     */

    public static String getLibXineVersion(){
        return XineLib.INSTANCE.xine_get_version_string();
    }
    
    /**
     * Create a Xine Controller without video output (only the default audio driver is used)
     * @returns a XineController
     */

    public XineController createController(){
        return new XineController(this, null);
    }

    /**
     * Create a Xine Controller that renders its output to a video window
     * 
     * @param xineVideoView
     * @returns a XineController
     */

    public XineController createController(XineVideoView xineVideoView){
        return new XineController(this, xineVideoView);
    }
    
    /**
     * Just for internal use!
     * 
     * @returns the native Xine Engine 
     */
    public XineLib.Xine_t getXineEngine(){
        return xineEngine;
    }
    
    /**
     * Needs to be called before shutdown. 
     * 
     */
    
    public void dispose(){
        XineLib.INSTANCE.xine_exit(xineEngine);
        // Clearing the static field makes the next getXine call build and initialize a new engine
        // rather than return the exited one.
        xine = null;
    }
    
}
