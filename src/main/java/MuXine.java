/*
 * Command-line audio player: prints a banner and the xine version, exits with a usage line when no
 * file is given, then plays the first argument once on an audio-only controller, blocking until
 * playback finishes.
 */
import org.welmeria.Xine;
import org.welmeria.XineController;
import org.welmeria.XineEventListener;
import org.welmeria.XineLib;

public class MuXine {
    public static void main (String[] args) {
        
        System.out.println ("muxine-audio java player using JNA");
        System.out.println ("(c) 2008 by Alex Example");
        System.out.println ("xine version " + XineLib.INSTANCE.xine_get_version_string());

        if (args.length == 0) {
            System.out.println ("Usage: java Muxine soundFile");
            System.exit(0);
        }

        XineController controller = Xine.getXine().createController(null);
        controller.registerXineEventListener(
            new XineEventListener(){
                public void handleXineEvent(int xineEventType, byte[] xineEvent) {
                    // Runs on xine's listener thread for every event type, so the title can be
                    // printed more than once.
                    System.out.println ("Title: " + XineLib.INSTANCE.xine_get_meta_info(controller.getNativeStream(), XineLib.XINE_META_INFO_TITLE));
                }
            }
        );
        
        // open audio stream
        controller.open(args[0]);        
         
        // play once
        controller.playOnce();

        // release the stream and the engine before shutdown
        controller.dispose();
        Xine.getXine().dispose();
    }
}
