/*
 * Robolectric tests of the game on one device, started from the start screen. Radio button rb1
 * selects two players on one device and rb2 selects play against the computer, and bok confirms
 * the choice. The board's first 400 children are the fields, row by row, and every stone is
 * appended after them. stein finds a stone by its layout margins divided by the field width. warte
 * advances the main looper's clock to drive blinking and the automatic restart, and warte and bild
 * are also used by NetzTest.
 */
package app.gobang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 1 bis 7: ein Spiel auf einem Gerät, vom Startbildschirm aus gestartet */
@RunWith(RobolectricTestRunner.class)
public class SpielTest {

    private MainActivity main;
    private ActivityController<SpielActivity> controller;
    private SpielActivity spiel;
    private FrameLayout brett;

    @Before
    public void vorbereiten() {
        MainActivity.setzeNichtGestartet();             // das Spiel des vorigen Tests wurde nicht beendet
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.beinzel).performClick();
        // The intent is taken from main's shadow and the activity is built by hand, because
        // Robolectric records started activities without launching them.
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(SpielActivity.class, intent).setup();
        spiel = controller.get();
        brett = spiel.findViewById(R.id.brett);
    }

    private void waehle(int rb) {
        ((RadioButton) spiel.findViewById(rb)).setChecked(true);
        spiel.findViewById(R.id.bok).performClick();
    }

    private void tippe(int i, int j) {
        // For example, tippe(3, 4) clicks child 4*20+3 = 83.
        brett.getChildAt(j * 20 + i).performClick();    // die 400 Felder liegen zeilenweise vor den Steinen
    }

    static void warte(long ms) {
        // idleFor moves the fake clock ahead and runs every posted task that falls due, and with 0
        // it runs only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static int bild(View v) {
        // getCreatedFromResId returns the resource id the drawable was loaded from, so it can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /** Breite eines Feldes in Pixeln: der Rand des Feldes (1, 0) */
    private int breite() {
        // Field (0,0) sits at margin 0, so field (1,0)'s left margin equals one field width.
        return ((FrameLayout.LayoutParams) brett.getChildAt(1).getLayoutParams()).leftMargin;
    }

    /** Bild des Steins auf (i, j), 0 wenn dort keiner liegt */
    private int stein(int i, int j) {
        int breite = breite();
        // Only the children from index 400 on are stones, and the first one with matching margins
        // wins; with a width of 50, (3,4) matches margins 150 and 200.
        for (int k = 400; k < brett.getChildCount(); k++) {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) brett.getChildAt(k).getLayoutParams();
            if (p.leftMargin == i * breite && p.topMargin == j * breite) return bild(brett.getChildAt(k));
        }
        return 0;
    }

    private int dran() {
        return bild(spiel.findViewById(R.id.idran));
    }

    static boolean gespielt(int ton) throws Exception {
        java.lang.reflect.Field f = SpielActivity.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        // The soundPool field is static, which is why it is read with a null instance.
        return shadowOf((SoundPool) f.get(null)).wasResourcePlayed(ton);
    }

    @Test
    public void startZeigtAuswahl() {
        assertEquals("Gobang - Einzel", spiel.getTitle().toString());
        assertEquals(View.VISIBLE, spiel.findViewById(R.id.einzel).getVisibility());
        assertEquals(View.GONE, spiel.findViewById(R.id.spiel).getVisibility());
    }

    @Test
    public void auswahlStartetSpiel() throws Exception {
        waehle(R.id.rb1);
        assertEquals("Gobang - Auf einem Gerät", spiel.getTitle().toString());
        assertEquals(View.GONE, spiel.findViewById(R.id.einzel).getVisibility());
        assertEquals(View.VISIBLE, spiel.findViewById(R.id.spiel).getVisibility());
        // Exactly 400 children means the board holds fields and no stones yet.
        assertEquals(400, brett.getChildCount());
        assertTrue(gespielt(R.raw.wapalawap));

        waehle(R.id.rb2);
        assertEquals("Gobang - Gegen Computer", spiel.getTitle().toString());
    }

    @Test
    public void steineAbwechselnd() {
        waehle(R.id.rb1);
        tippe(3, 4);
        assertEquals(R.drawable.gif_weiss, stein(3, 4));
        assertEquals(R.drawable.gif_schwarz, dran());
        tippe(5, 4);
        assertEquals(R.drawable.gif_schwarz, stein(5, 4));
        assertEquals(R.drawable.gif_weiss, dran());
    }

    @Test
    public void besetztesFeldGibtZugNichtAb() {
        waehle(R.id.rb2);
        tippe(10, 10);
        // The computer answers at once, so the player's stone and its stone make 402 children.
        assertEquals(402, brett.getChildCount());
        View computer = brett.getChildAt(401);
        // After 450 ms the computer's new stone is in its empty blink phase, and both taps then
        // hit occupied fields.
        warte(450);                                     // der Stein des Computers blinkt noch (leer)
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) computer.getLayoutParams();
        tippe(p.leftMargin / breite(), p.topMargin / breite());
        tippe(10, 10);
        warte(1500);
        // Neither tap added a stone or passed the turn, and after the blink the computer's stone
        // shows black again.
        assertEquals(402, brett.getChildCount());
        assertEquals(R.drawable.gif_weiss, dran());
        assertEquals(R.drawable.gif_schwarz, bild(computer));
        assertEquals(R.drawable.gif_weiss, stein(10, 10));
    }

    /** Fünf in einer Reihe gewinnen, in jeder Richtung; vier noch nicht */
    @Test
    public void fuenfInEinerReihe() {
        // The directions are horizontal, vertical, diagonal and anti-diagonal from (8,8); with
        // {-1,1} the fifth stone lands on (4,12).
        int[][] richtungen = {{1, 0}, {0, 1}, {1, 1}, {-1, 1}};
        for (int[] r : richtungen) {
            // Each direction gets a fresh game through vorbereiten.
            vorbereiten();
            waehle(R.id.rb1);
            for (int k = 0; k < 5; k++) {
                // The check runs before every white stone, so four in a row must not yet win.
                assertFalse(ShadowToast.showedToast("Weiss gewinnt!"));
                tippe(8 + k * r[0], 8 + k * r[1]);
                // Black answers on row 19, columns 0 to 3, which keeps the turns alternating
                // without black ever reaching five.
                if (k < 4) tippe(k, 19);
            }
            assertTrue(ShadowToast.showedToast("Weiss gewinnt!"));
            ShadowToast.reset();
        }
    }

    /** wer beginnt, setzt fünf in Zeile 0, der andere vier in Zeile 1 */
    private void fuenfInZeileNull() {
        for (int k = 0; k < 5; k++) {
            tippe(k, 0);
            if (k < 4) tippe(k, 1);
        }
    }

    @Test
    public void siegZaehltBlinktUndWechseltBeginn() {
        waehle(R.id.rb1);
        fuenfInZeileNull();
        assertEquals("Weiss gewinnt!", ShadowToast.getTextOfLatestToast());
        assertEquals("Siege: 1", ((TextView) spiel.findViewById(R.id.wgewonnen)).getText().toString());
        // After a win the board is locked and taps only show a toast.
        tippe(10, 10);                                  // gesperrt bis zum neuen Spiel
        assertEquals("Bitte warten!", ShadowToast.getTextOfLatestToast());
        assertEquals("Siege: 1", ((TextView) spiel.findViewById(R.id.wgewonnen)).getText().toString());
        // The winning stones blink: (2,0) shows empty at once and white again after 300 ms.
        assertEquals(R.drawable.gif_leer, stein(2, 0));
        warte(300);
        assertEquals(R.drawable.gif_weiss, stein(2, 0));

        warte(5000);                                    // neues Spiel, Schwarz beginnt
        assertEquals(400, brett.getChildCount());
        assertEquals(R.drawable.gif_schwarz, dran());
        // The same moves now belong to black, because black begins the new game.
        fuenfInZeileNull();
        assertEquals("Schwarz gewinnt!", ShadowToast.getTextOfLatestToast());
        assertEquals("Siege: 1", ((TextView) spiel.findViewById(R.id.sgewonnen)).getText().toString());
        warte(300);
        assertEquals(R.drawable.gif_schwarz, stein(2, 0));
    }

    @Test
    public void vollesSpielfeld() {
        waehle(R.id.rb1);
        // Muster ohne Fünferkette: die Farbe wechselt alle zwei Spalten und jede Zeile
        int w = 0, s = 0;
        // (i/2 + j) % 2 gives pairs of columns that alternate and shift by one each row; for
        // example, row 0 is white at columns 0 and 1 and black at 2 and 3, and any run in any
        // direction is at most two long.
        int[] weiss = new int[200], schwarz = new int[200];
        for (int i = 0; i < 20; i++)
            for (int j = 0; j < 20; j++)
                if ((i / 2 + j) % 2 == 0) weiss[w++] = j * 20 + i;
                else schwarz[s++] = j * 20 + i;
        for (int k = 0; k < 200; k++) {
            tippe(weiss[k] % 20, weiss[k] / 20);
            tippe(schwarz[k] % 20, schwarz[k] / 20);
        }
        // 800 children are the 400 fields plus 400 stones.
        assertEquals(800, brett.getChildCount());
        assertTrue(ShadowToast.showedToast("Das Spielfeld ist voll!"));
        assertFalse(ShadowToast.showedToast("Weiss gewinnt!"));
        assertFalse(ShadowToast.showedToast("Schwarz gewinnt!"));
    }

    @Test
    public void computerAntwortetUndBlinkt() {
        waehle(R.id.rb2);
        tippe(10, 10);
        assertEquals(402, brett.getChildCount());
        // The computer has already answered, so it is white's turn again.
        assertEquals(R.drawable.gif_weiss, dran());
        View computer = brett.getChildAt(401);
        warte(1500);
        assertEquals(R.drawable.gif_schwarz, bild(computer));

        // A click on ischwarz makes the computer's last stone blink again: empty at once, black
        // after 1500 ms.
        spiel.findViewById(R.id.ischwarz).performClick();
        assertEquals(R.drawable.gif_leer, bild(computer));
        warte(1500);
        assertEquals(R.drawable.gif_schwarz, bild(computer));
    }

    @Test
    public void computerGewinntUndBeginnt() {
        waehle(R.id.rb2);
        // Weiß setzt nur vereinzelte Steine am Rand, der Computer baut seine Reihe
        int[][] rand = {{19, 0}, {0, 19}, {19, 19}, {0, 10}, {19, 10}, {10, 0}, {10, 19}};
        tippe(10, 10);
        for (int[] f : rand) {
            warte(1500);
            if (ShadowToast.showedToast("Schwarz gewinnt!")) break;
            tippe(f[0], f[1]);
        }
        assertTrue(ShadowToast.showedToast("Schwarz gewinnt!"));
        // After the restart the computer has placed one stone, so there are 401 children.
        warte(11000);                                   // neues Spiel, der Computer beginnt auf (4, 4)
        assertEquals(401, brett.getChildCount());
        assertEquals(R.drawable.gif_schwarz, stein(4, 4));
        assertEquals(R.drawable.gif_weiss, dran());
    }

    @Test
    public void hinweisUndLoeschen() {
        waehle(R.id.rb1);
        tippe(10, 10);
        // A click on idran marks one suggested field with the zeige image.
        spiel.findViewById(R.id.idran).performClick();
        View hinweis = null;
        for (int k = 0; k < 400; k++)
            if (bild(brett.getChildAt(k)) == R.drawable.zeige) hinweis = brett.getChildAt(k);
        assertNotNull(hinweis);
        tippe(0, 19);
        // The player's next move resets the marked field to leer.
        assertEquals(R.drawable.leer, bild(hinweis));
    }

    @Test
    public void beendenFragtNach() throws Exception {
        waehle(R.id.rb1);
        spiel.findViewById(R.id.bende).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Willst du das Spiel tatsächlich abbrechen?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the game running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        warte(100);
        assertFalse(spiel.isFinishing());

        spiel.findViewById(R.id.bende).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        warte(100);
        assertTrue(spiel.isFinishing());
        // Confirming plays the abbrechen sound.
        assertTrue(gespielt(R.raw.abbrechen));

        controller.pause().stop().destroy();
        // A new single game can start after the old one is destroyed, so gestartet must have been
        // cleared along the way.
        main.findViewById(R.id.beinzel).performClick();
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }
}
