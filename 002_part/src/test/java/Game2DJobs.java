import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * What the 2D game's job tests share: cMIDlet started as the emulator does, in its MIDlet class
 * loader (which serves the game's resources), the game's state read and set through that loader,
 * and keys pressed as the game reads them.
 */
abstract class Game2DJobs {
    static Common emulator;
    static MIDlet midlet;

    // Starts cMIDlet with a jad holding the given properties.
    static void launch( String properties ) throws Exception {
        File jad = File.createTempFile( "game", ".jad" );
        FileWriter out = new FileWriter( jad );
        out.write( properties );
        out.close();
        // Records kept in memory last as long as this emulator does, so a later start in the same
        // class reads back what an earlier start saved.
        emulator.initParams( new ArrayList<String>( Arrays.asList( "--rms", "memory", "--propertiesjad", jad.getPath(), "cMIDlet" ) ),
                new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ), J2SEDevice.class );
        emulator.initMIDlet( true );
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Game classes must come from the MIDlet's loader. A copy loaded by the test's own loader
     * would be a separate class with its own statics.
     */
    static Class<?> game( String className ) throws Exception {
        return midlet.getClass().getClassLoader().loadClass( className );
    }

    static Object st( String className, String field ) throws Exception {
        return game( className ).getField( field ).get( null );
    }

    static void setSt( String className, String field, Object value ) throws Exception {
        game( className ).getField( field ).set( null, value );
    }

    static int mc( String field ) throws Exception {
        return ( (Number) st( "MainCanvas", field ) ).intValue();
    }

    static String text( int table, int id ) throws Exception {
        return (String) game( "Strings" ).getMethod( "get", int.class, int.class ).invoke( null, table, id );
    }

    // Record 1 of the store the game names.
    static byte[] savedRecord() throws Exception {
        // getField finds only public fields, so this one is read through getDeclaredField with
        // setAccessible.
        Field name = game( "MainCanvas" ).getDeclaredField( "recordStoreName" );
        name.setAccessible( true );
        // With false, the open fails unless the game has already created the store.
        return RecordStore.openRecordStore( (String) name.get( null ), false ).getRecord( 1 );
    }

    static void waitFor( String what, Callable<Boolean> condition ) throws Exception {
        // The condition is checked before the deadline, so one that is already true passes at
        // once. Each wait gets 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while ( !condition.call() ) {
            assertTrue( "timed out waiting for " + what, System.currentTimeMillis() < end );
            Thread.sleep( 10 );
        }
    }

    // A press is dropped during the input delay, and one that comes while the last paint's
    // snapshot (keysHeld) still holds the same key is not new to the next paint, so both are
    // waited out; while painting is off (after the buy page) the snapshot stays, and the tests
    // press another key next. Returns once a paint has read the key (keyState and keysReleased
    // are cleared at the end of that paint), so its handler has run.
    static void press( int key ) throws Exception {
        ready( key );
        MidpDevice.display().keyPressed( key );
        // The key is released at once; hold is the way to keep a key down across frames.
        MidpDevice.display().keyReleased( key );
        delivered();
        waitFor( "a paint to read key " + key, () -> mc( "keyState" ) == 0 && mc( "keysReleased" ) == 0 );
    }

    static void ready( int key ) throws Exception {
        waitFor( "the game to take key " + key, () -> mc( "inputDelay" ) == 0 && ( mc( "keysHeld" ) == 0 || !(Boolean) st( "MainCanvas", "needsRepaint" ) ) );
    }

    // Waits until the display's event thread has handed the game every key event sent so far.
    static void delivered() throws Exception {
        CountDownLatch done = new CountDownLatch( 1 );
        // callSerially runs after the key events already queued for the display, so the latch
        // opens only once those events have been handed on.
        MidpDevice.display().getDisplay().callSerially( done::countDown );
        assertTrue( "key events delivered", done.await( 20, TimeUnit.SECONDS ) );
    }
}
