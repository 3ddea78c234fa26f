/*
 * Tests each job of the binding and of MuXine against the real libxine, playing to the PulseAudio
 * null sink. The inputs are made here: a 3 s 44.1 kHz stereo WAV and a small PNG.
 */
package org.welmeria;

import static org.junit.Assert.*;

import com.sun.jna.Pointer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds its inputs once per class in a temporary folder, then runs each test on a fresh
 * controller kept in a field so that disposeController can release it after every test. Timing
 * checks compare wall-clock durations from millis with the 3 s length of the tone, so they depend
 * on playback running in real time. runMuXine starts MuXine in a child JVM with the current
 * classpath and requires it to exit with status 0. The engine tests call Xine.getXine() directly
 * and depend on dispose making the next call build a new engine.
 */
public class XineControllerTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * File paths set by makeInput and shared by every test.
     */
    static String wav, png;
    /**
     * Disposed after each test when non-null; a test that disposes it itself must set it back to
     * null first.
     */
    XineController controller;

    @BeforeClass
    public static void makeInput() throws Exception {
        // 3 s at 44100 Hz gives 132300 frames, each 4 bytes (two 16-bit channels).
        int rate = 44100, frames = rate * 3;
        // A 44-byte RIFF/WAVE header plus 529200 data bytes, little-endian as WAV requires.
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes());
        // fmt chunk: 16 bytes long, format 1 (PCM), 2 channels, sample rate, and byte rate 44100 ×
        // 4 = 176400.
        b.putInt(16).putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4);
        // Block align 4 bytes per frame, 16 bits per sample, then the data chunk size.
        b.putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            // A 440 Hz sine at amplitude 8000 of 32767, written identically to both channels.
            short s = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate));
            b.putShort(s).putShort(s);
        }
        File w = folder.newFile("tone.wav");
        try (FileOutputStream out = new FileOutputStream(w)) {
            out.write(b.array());
        }
        wav = w.getPath();
        File p = folder.newFile("still.png");
        // A blank 64×48 image, opened later as a still video source.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", p);
        png = p.getPath();
    }

    @After
    public void disposeController() {
        // The field is null if a test failed before opening or has already disposed it itself.
        if (controller != null) controller.dispose();
    }

    XineController openWav() {
        controller = Xine.getXine().createController();
        controller.open(wav);
        return controller;
    }

    /**
     * nanoTime is monotonic, so the result is not skewed by wall-clock adjustments.
     */
    static long millis(Runnable r) {
        long t = System.nanoTime();
        r.run();
        return (System.nanoTime() - t) / 1000000;
    }

    static String runMuXine(String... args) throws Exception {
        // The java binary of the running JRE, the same classpath, the bare class name MuXine, then
        // the arguments.
        String[] cmd = new String[4 + args.length];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "MuXine";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Merging stderr means errors appear in the output, and reading to the end before waitFor
        // keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        // The output is the failure message, so a nonzero exit shows what the child printed.
        assertEquals(out.toString(), 0, p.waitFor());
        return out.toString();
    }

    @Test
    public void muXinePrintsUsageOrPlaysFileOnce() throws Exception {
        // Run with no arguments, it must print usage and still exit with 0.
        assertTrue(runMuXine().contains("Usage: java Muxine soundFile"));
        String[] played = new String[1];
        // The lambda cannot throw checked exceptions or assign a local, so the result goes into a
        // one-element array and failures are wrapped.
        long took = millis(() -> {
            try {
                played[0] = runMuXine(wav);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(played[0].contains("Title: "));
        // At least 2.5 s shows the 3 s tone really played; the 15 s ceiling allows for JVM and
        // libxine startup.
        assertTrue("played for " + took, took >= 2500 && took < 15000);
    }

    @Test
    public void engineIsSharedUntilDisposed() {
        Xine first = Xine.getXine();
        assertSame(first, Xine.getXine());
        first.dispose();
        // After dispose, the next getXine must build a new engine.
        assertNotSame(first, Xine.getXine());
        assertFalse(Xine.getLibXineVersion().isEmpty());
        assertFalse(Xine.getLibXineJavaVersion().isEmpty());
    }

    @Test
    public void audioControllerOpensStartsAndStops() throws Exception {
        openWav();
        assertTrue(controller.hasAudio());
        assertFalse(controller.hasVideo());
        // Length in milliseconds, allowed to be up to 100 from 3000.
        assertEquals(3000, controller.getStreamLength(), 100);
        controller.start();
        assertTrue(controller.isPlaying());
        int pos = 0;
        // Polls at most 25 × 100 ms = 2.5 s until the position advances.
        for (int i = 0; i < 25 && pos <= 0; i++) {
            Thread.sleep(100);
            pos = controller.getStreamPos();
        }
        assertTrue(pos > 0);
        controller.stop();
        assertFalse(controller.isPlaying());
    }

    @Test
    public void startAndPlayOnceFromTimeSkipTheStart() throws Exception {
        openWav();
        controller.start(0, 2000);
        Thread.sleep(300);
        // Starting at 2000 ms must put the position at 2000 or beyond right away.
        assertTrue(controller.getStreamPos() >= 2000);
        controller.stop();
        long tail = millis(() -> controller.playOnce(0, 2000));
        // Only 1000 ms of audio remain after 2000, so a run under 1800 ms shows the start was
        // skipped.
        assertTrue("tail took " + tail, tail < 1800);
    }

    @Test
    public void playOnceBlocksUntilFinished() throws Exception {
        openWav();
        long whole = millis(controller::playOnce);
        assertTrue("took " + whole, whole >= 2500);
        assertFalse(controller.isPlaying());
        // playOnce blocks in a daemon thread, so a waiter that never wakes cannot keep the JVM
        // alive.
        Thread waiter = new Thread(controller::playOnce);
        waiter.setDaemon(true);
        waiter.start();
        Thread.sleep(500);
        controller.stop();
        waiter.join(2000);
        assertFalse("playOnce still waits after stop", waiter.isAlive());
    }

    @Test
    public void pauseAndResumeOnlyWhilePlaying() {
        openWav();
        // Pausing before start must have no effect.
        controller.pause();
        assertFalse(controller.isPaused());
        controller.start();
        controller.pause();
        assertTrue(controller.isPaused());
        assertFalse(controller.isPlaying());
        controller.resume();
        assertFalse(controller.isPaused());
        assertTrue(controller.isPlaying());
    }

    @Test
    public void volumeIsClampedAndStepped() {
        openWav();
        controller.setVolume(120);
        assertEquals(100, controller.getVolume(), 1);
        controller.setVolume(-7);
        assertEquals(0, controller.getVolume(), 1);
        controller.setVolume(50);
        int v = controller.getVolume();
        controller.volumeUp(10);
        assertEquals(v + 10, controller.getVolume(), 1);
        controller.volumeDown(30);
        // 50 + 10 − 30 gives v − 20, with a tolerance of 2 because each step may round.
        assertEquals(v - 20, controller.getVolume(), 2);
        controller.setVolume(50);
        v = controller.getVolume();
        controller.volumeUp();
        assertEquals(v + 1, controller.getVolume(), 1);
        v = controller.getVolume();
        controller.volumeDown();
        assertEquals(v - 1, controller.getVolume(), 1);
    }

    @Test
    public void audioChannelsOfStereoWav() {
        openWav();
        assertEquals(2, controller.getNrAudioChannels());
        assertEquals(1, controller.getMaxAudioChannels());
        controller.setAudioChannel(0);
        assertEquals(0, controller.getAudioChannel());
    }

    @Test
    public void setParamPausesBySpeed() {
        openWav();
        controller.start();
        // Setting the speed parameter directly must be reflected by isPaused.
        controller.setParam(XineLib.XINE_PARAM_SPEED, XineLib.XINE_SPEED_PAUSE);
        assertTrue(controller.isPaused());
    }

    @Test
    public void listenerGetsPlaybackFinishedUntilUnregistered() throws Exception {
        openWav();
        List<Integer> events = new CopyOnWriteArrayList<>();
        controller.registerXineEventListener((type, data) -> events.add(type));
        // Starting at 2500 ms leaves 500 ms to play; the 300 ms sleep gives the finished event
        // time to arrive.
        controller.playOnce(0, 2500);
        Thread.sleep(300);
        assertTrue(events.contains(XineLib.XINE_EVENT_UI_PLAYBACK_FINISHED));
        // Null unregisters the listener, so the second run must add no events.
        controller.registerXineEventListener(null);
        int seen = events.size();
        controller.playOnce(0, 2500);
        Thread.sleep(300);
        assertEquals(seen, events.size());
    }

    @Test
    public void videoControllerRegistersWithItsView() throws Exception {
        XineController[] registered = new XineController[1];
        boolean[] unregistered = new boolean[1];
        // A stub view that only records the register and unregister calls.
        XineVideoView view = new XineVideoView() {
            public Pointer getVisual(Pointer display) { return null; }
            public void registerXineController(XineController c) { registered[0] = c; }
            public void unregisterXineController() { unregistered[0] = true; }
            public void enterFullscreenMode() { }
            public void exitFullscreenMode() { }
        };
        XineController video = Xine.getXine().createController(view);
        // Creating the controller must register it with the view before createController returns.
        assertSame(video, registered[0]);
        video.open(png);
        assertTrue(video.hasVideo());
        video.start();
        assertTrue(video.isPlaying());
        video.stop();
        assertFalse(video.isPlaying());
        video.dispose();
        assertTrue(unregistered[0]);
    }

    @Test
    public void freshEngineWorksAfterDisposingAll() {
        // The controller and then the engine are disposed; the field is nulled so the @After
        // method does not dispose again.
        openWav().dispose();
        controller = null;
        Xine.getXine().dispose();
        openWav();
        assertTrue(controller.hasAudio());
        assertEquals(3000, controller.getStreamLength(), 100);
    }
}
