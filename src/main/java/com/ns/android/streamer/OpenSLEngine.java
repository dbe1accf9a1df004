package com.ns.android.streamer;

public class OpenSLEngine {

    /**
     * Default instance
     */
    public static final OpenSLEngine ENGINE = new OpenSLEngine();

    /**
     * A pointer to the native instance of this class
     */
    private long ptr;

    /**
     * Private so that ENGINE stays the only instance.
     */
    private OpenSLEngine() {
    }

    /**
     * According to Google's documentation, only a single instance of the engine
     * should be allocated per application. The engine will be initialized and
     * set ready for each initialization of the application, so no reference to
     * the engine is saved. All other objects allocated in the native side will
     * not need this single initialization reference. You should use this
     * initialization only in your application, and this will influence how the
     * native destructor will be implemented.
     * <p/>
     * This method creates and opens the engine. After this the OpenSL engine
     * will be fully usable for creating and opening the audio components used
     * to deliver the sound to/from speakers.
     * <p/>
     * See: https://developer.android.com/ndk/guides/audio/opensl-for-android.
     * html#other_features
     */
    public final native void open();

    /**
     * This method cleans and destroys the engine. After this the OpenSL component
     * will not be usable anymore. All native components that interact with the
     * engine must be cleaned up before.
     * <p/>
     * See: https://developer.android.com/ndk/guides/audio/opensl-for-android.
     * html#other_features
     */
    public final native void close();

    public final native boolean isOpened();

    static {
        // Runs after ENGINE is assigned, so the engine is ready as soon as any code touches
        // OpenSLEngine.
        ENGINE.open();
    }
}
