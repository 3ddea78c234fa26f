/*
 * Binds the native xine library through JNA. INSTANCE loads the library once, and the interface
 * methods map by name to its C functions. The nested PointerType classes give each kind of native
 * handle its own Java type, so engine, stream, port and queue handles cannot be mixed up in calls.
 * Integer constants mirror xine's parameter, speed, event and info codes and are passed through
 * unchanged. Xine_event_t and Timeval mirror native structs delivered to the listener callback.
 */
package org.welmeria;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

public interface XineLib extends Library {
	public final static int XINE_VISUAL_TYPE_NONE  = 0;	
	public final static int XINE_EVENT_UI_PLAYBACK_FINISHED = 1;
	/**
	 * The parameter ids below go to xine_set_param and xine_get_param; the speed values are values
	 * for the speed parameter.
	 */
	public final static int XINE_PARAM_SPEED = 1;
	public final static int XINE_PARAM_VERBOSITY = 11;
	public final static int XINE_VERBOSITY_NONE = 0;
	public final static int XINE_VERBOSITY_LOG = 1;
	public final static int XINE_VERBOSITY_DEBUG = 2;
	public final static int XINE_SPEED_PAUSE = 0;
	public final static int XINE_SPEED_SLOW_4 = 1;
	public final static int XINE_SPEED_SLOW_2 = 2;
	public final static int XINE_SPEED_NORMAL = 4;
	public final static int XINE_SPEED_FAST_2 = 8;
	public final static int XINE_SPEED_FAST_4 = 16;
	public final static int XINE_TRICK_MODE_OFF = 0;
	public final static int XINE_TRICK_MODE_SEEK_TO_POSITION = 1;
	public final static int XINE_TRICK_MODE_SEEK_TO_TIME = 2;
	public final static int XINE_TRICK_MODE_FAST_FORWARD = 3;
	public final static int XINE_TRICK_MODE_FAST_REWIND = 4;
	/**
	 * Stream info ids are queried through xine_get_stream_info.
	 */
	public final static int XINE_STREAM_INFO_AUDIO_CHANNELS = 11;
	public final static int XINE_STREAM_INFO_HAS_VIDEO = 18;
	public final static int XINE_STREAM_INFO_HAS_AUDIO = 19;
	public final static int XINE_STREAM_INFO_MAX_AUDIO_CHANNEL = 24;
    public final static int XINE_PARAM_AUDIO_CHANNEL_LOGICAL = 3; 

	public final static int XINE_PARAM_AUDIO_VOLUME = 6;

	public final static int XINE_META_INFO_TITLE = 0;

	/**
	 * Loaded when the interface is first initialized; JNA resolves the name xine to the platform
	 * library and throws if it cannot be found.
	 */
	static XineLib INSTANCE = Native.loadLibrary("xine", XineLib.class);

	public int xine_trick_mode(Xine_stream_t stream, int mode, int value);

	public String xine_get_version_string();

	/**
	 * Opaque handle wrappers: Java code only passes them back to xine and never reads their
	 * contents.
	 */
	public static class Xine_t extends PointerType {
	};

	public static class Xine_stream_t extends PointerType {
	};

	public static class Xine_audio_port_t extends PointerType {
	};

	public static class Xine_video_port_t extends PointerType {
	};
	
	public static class Xine_event_queue_t extends PointerType {
	};
	
	/**
	 * Xine calls xine_new, xine_config_load and xine_init in that order to bring up an engine.
	 */
	public Xine_t xine_new();

	public void xine_config_load(Xine_t xine, String filename);

	public void xine_init(Xine_t xine);

	public Xine_audio_port_t xine_open_audio_driver(Xine_t xine, String id, Pointer data);
	
	public Xine_video_port_t xine_open_video_driver(Xine_t xine, String id, int visual_type, Pointer visual);

	public Xine_stream_t xine_stream_new(Xine_t xine, Xine_audio_port_t ao, Xine_video_port_t vo);

	public int xine_open(Xine_stream_t stream, String mrl);

	public int xine_play(Xine_stream_t stream, int start_pos, int start_time);

	public void xine_close(Xine_stream_t stream);

	public void xine_close_audio_driver(Xine_t xine,Xine_audio_port_t ao);

	public void xine_close_video_driver(Xine_t xine,Xine_video_port_t vo);

	public Xine_event_queue_t xine_event_new_queue(Xine_stream_t stream);
	
	public void xine_set_param(Xine_stream_t stream, int param, int value);

	public int xine_get_param(Xine_stream_t stream, int param);
	
	public int xine_get_stream_info(Xine_stream_t stream, int info);

	public void xine_event_create_listener_thread(Xine_event_queue_t event_queue, Xine_event_listener_cb_t callback, Pointer user_data);

	public void xine_event_dispose_queue(Xine_event_queue_t event_queue);

	public String xine_get_meta_info(XineLib.Xine_stream_t stream, int meta_type);

	public void xine_stop(Xine_stream_t stream);

	public void xine_dispose(Xine_stream_t stream);

	public void xine_exit(Xine_t xine);

	/**
	 * XineController treats a result of 1 as meaning the three out-parameters were filled.
	 */
	public int xine_get_pos_length(Xine_stream_t stream, IntByReference pos_stream, IntByReference pos_time, IntByReference length_time);

	@Structure.FieldOrder({"tv_sec", "tv_usec"})
	public static class Timeval extends Structure {
		public int tv_sec;
		public int tv_usec;
	};
	
	/**
	 * Field types and order must match the native event struct, because JNA reads the callback's
	 * event from native memory by this layout.
	 */
	@Structure.FieldOrder({"stream", "data", "data_length", "type", "tv"})
	public static class Xine_event_t extends Structure {
		public int type;
		public Xine_stream_t stream;
		public Pointer data;
		public int data_length;
		public Timeval tv;
	};
	
	/**
	 * JNA turns an implementation of this single-method interface into a native function pointer
	 * that xine's listener thread calls.
	 */
	public interface Xine_event_listener_cb_t extends Callback {
		public void callback(Pointer user_data, Xine_event_t event);
	}

};
