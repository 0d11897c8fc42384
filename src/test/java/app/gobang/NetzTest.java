/*
 * Robolectric tests of the network game in which the test itself acts as the partner over
 * loopback. MainActivity's real background threads open the sockets, while bis polls in real time
 * and drains the main looper so that their runOnUiThread tasks run. verbunden starts the game from
 * the intent captured on main's shadow and takes the reader and writer for the partner's side.
 * Moves travel as "column:row" lines and the word "beenden" ends the game.
 */
package app.gobang;

import static app.gobang.SpielTest.bild;
import static app.gobang.SpielTest.warte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Job 8: Netzwerkspiel; der Test ist der Partner, über einen Socket auf der Loopback-Adresse */
@RunWith(RobolectricTestRunner.class)
public class NetzTest {

    private MainActivity main;
    private ActivityController<SpielActivity> controller;
    private SpielActivity spiel;
    private FrameLayout brett;
    private BufferedReader vomSpiel;
    private PrintWriter zumSpiel;

    @Before
    public void vorbereiten() {
        // The static flag could still be set by an earlier test's game, which would block
        // spielStarten.
        MainActivity.setzeNichtGestartet();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** wartet in echter Zeit, während der Haupt-Looper die Nachrichten der Threads abarbeitet */
    private static void bis(BooleanSupplier bedingung) throws InterruptedException {
        // The loop gives up silently after 100 rounds of 50 ms, about five seconds, and leaves the
        // following assertion to fail.
        for (int k = 0; k < 100 && !bedingung.getAsBoolean(); k++) {
            Thread.sleep(50);
            // warte(0) runs the main-looper tasks that are already due, including those posted by
            // runOnUiThread.
            warte(0);
        }
    }

    /** verbindet den Partner und öffnet das Spiel, das MainActivity startet */
    private void verbunden(Socket partner) throws Exception {
        // A five-second read timeout makes readLine fail instead of hanging when the game sends
        // nothing.
        partner.setSoTimeout(5000);
        vomSpiel = new BufferedReader(new InputStreamReader(partner.getInputStream()));
        zumSpiel = new PrintWriter(partner.getOutputStream(), true);
        // This waits until the connection thread has posted spielStarten and the intent has been
        // recorded.
        bis(() -> shadowOf(main).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent that peekNextStartedActivity only looked at.
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(SpielActivity.class, intent).setup();
        spiel = controller.get();
        // As in SpielTest.waehle, bok confirms the start screen, but here no radio button is
        // chosen first.
        spiel.findViewById(R.id.bok).performClick();
        brett = spiel.findViewById(R.id.brett);
    }

    /** MainActivity tritt als Client dem Server des Tests bei */
    private Socket alsClient(ServerSocket server) throws Exception {
        // The accept below times out after five seconds if MainActivity never connects.
        server.setSoTimeout(5000);
        ((EditText) main.findViewById(R.id.adresse)).setText(server.getInetAddress().getHostAddress());
        main.findViewById(R.id.bclient).performClick();
        Socket partner = server.accept();
        verbunden(partner);
        return partner;
    }

    @Test
    public void serverSpieltMitPartner() throws Exception {
        main.findViewById(R.id.bserver).performClick();
        Socket partner = null;
        // Connecting is retried up to 100 times, 50 ms apart, because the server thread may not
        // have bound PORT yet.
        for (int k = 0; k < 100 && partner == null; k++) {
            try {
                partner = new Socket(InetAddress.getLoopbackAddress(), MainActivity.PORT);
            } catch (java.net.ConnectException e) {
                Thread.sleep(50);                       // der Server lauscht noch nicht
            }
        }
        try (Socket s = partner) {
            verbunden(s);
            assertEquals(R.drawable.gif_weiss, bild(spiel.findViewById(R.id.ich)));
            // Child 4*20+3 is field (3,4), and it is sent as "3:4", column first.
            brett.getChildAt(4 * 20 + 3).performClick();
            assertEquals("3:4", vomSpiel.readLine());

            zumSpiel.println("5:6");
            // 402 children are the 400 fields plus the server's stone and the partner's stone, and
            // the partner's stone is the last child.
            bis(() -> brett.getChildCount() == 402);
            assertEquals(R.drawable.gif_schwarz, bild(brett.getChildAt(401)));

            zumSpiel.println("beenden");
            bis(() -> spiel.isFinishing());
            // Since this side is the server, the toast names the client as the one who ended the
            // game.
            assertTrue(ShadowToast.showedToast("Spiel wurde vom Client beendet!"));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void clientTrittBeiUndVerlaesst() throws Exception {
        // The test listens on the same PORT with a backlog of 1, bound to loopback.
        try (ServerSocket server = new ServerSocket(MainActivity.PORT, 1, InetAddress.getLoopbackAddress());
             Socket partner = alsClient(server)) {
            assertEquals(R.drawable.gif_schwarz, bild(spiel.findViewById(R.id.ich)));
            // As black, the client does not move first, so its tap is rejected and no stone is
            // added.
            brett.getChildAt(0).performClick();
            assertEquals("Du bist nicht dran!", ShadowToast.getTextOfLatestToast());
            assertEquals(400, brett.getChildCount());

            zumSpiel.println("0:0");
            bis(() -> brett.getChildCount() == 401);
            // Child 21 is field (1,1), which follows the server's opening at 0:0.
            brett.getChildAt(21).performClick();
            assertEquals("1:1", vomSpiel.readLine());
            assertEquals(R.drawable.gif_schwarz, bild(brett.getChildAt(401)));

            // The private thread field is read by reflection so the test can check that the game's
            // thread ends after destroy.
            java.lang.reflect.Field f = SpielActivity.class.getDeclaredField("thread");
            f.setAccessible(true);
            Thread thread = (Thread) f.get(spiel);
            // Destroying the activity is enough to make it send "beenden" to the partner.
            controller.pause().stop().destroy();    // das Spiel verlassen
            assertEquals("beenden", vomSpiel.readLine());
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void abbrechenSagtEsDemPartner() throws Exception {
        try (ServerSocket server = new ServerSocket(MainActivity.PORT, 1, InetAddress.getLoopbackAddress());
             Socket partner = alsClient(server)) {
            spiel.findViewById(R.id.bende).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // warte(100) advances the looper clock so that the dialog's action and finish are
            // processed.
            warte(100);
            assertTrue(spiel.isFinishing());
            assertEquals("beenden", vomSpiel.readLine());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void fehlgeschlageneVerbindung() throws Exception {
        // With an empty address only the toast appears and no connection thread starts.
        main.findViewById(R.id.bclient).performClick();
        assertEquals("Bitte die Adresse des Servers eingeben!", ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.adresse)).setText(InetAddress.getLoopbackAddress().getHostAddress());
        // Nothing listens on PORT, so the connection is refused.
        main.findViewById(R.id.bclient).performClick();         // niemand lauscht
        bis(() -> ShadowToast.showedToast("Keine Verbindung!"));
        assertTrue(ShadowToast.showedToast("Keine Verbindung!"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // After the failed connection gestartet is still false, so a single game can start.
        main.findViewById(R.id.beinzel).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity() != null);
    }
}
