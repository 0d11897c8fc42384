package app.gobang;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Random;

public class SpielActivity extends AppCompatActivity {

    /**
     * LAENGE shares its value with KLACK but is not a sound index; a chain counts as won once its
     * size is greater than LAENGE, so five stones in a row.
     */
    private static final int START = 0, ABBRECHEN = 1, VERLOREN = 2, GEWONNEN = 3, KLACK = 4, KLACK2 = 5, LAENGE = 4;

    /**
     * Incoming network messages are queued here and handled first in, first out by verarbeite().
     */
    private static ArrayList<String> nachrichten = new ArrayList<>();
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static int[] sm;                           // Hilfsarray für die Musik
    private static SoundPool soundPool;
    private static String user;
    /**
     * Stones compare their image id against these fields, so each colour must keep one fixed
     * drawable for the whole game.
     */
    private static int leer = R.drawable.leer, weiss = R.drawable.weiss, schwarz = R.drawable.schwarz,
            stein_leer = R.drawable.gif_leer, stein_weiss = R.drawable.gif_weiss, stein_schwarz = R.drawable.gif_schwarz,
            meineFarbe = R.drawable.weiss;

    private ImageView ich, idran, ischwarz, iweiss;
    private Vibrator vib;
    private TextView twgewonnen, tsgewonnen, tanzeige, tich;
    private Stein blinkStein;
    private Button bende, bok;
    private Feld zeigFeld;
    private FrameLayout brett;

    private boolean getrennt = true, start, dran, warten, abbrechen, lock, bewegungAn;
    private Thread thread = null;

    private Stein steine[][] = new Stein[20][20];
    private Context context = this;
    private int computer = 0,
            maxh = 20, maxb = 20,
            seite = 40, breite = seite, bz,
            sgewonnen, wgewonnen;
    private ArrayList<Stein> kette = new ArrayList<>();
    private float dp;                                           // pixeldichte

    /**
     * bz counts down the blink steps; dran == true means white moves next, and start decides who
     * opens the next game.
     */
    public SpielActivity() {
        // Konstruktor von SpielActivity
        bz = 10;
        wgewonnen   = 0;
        sgewonnen   = 0;
        start       = true;
        dran        = true;
        warten      = true;
        abbrechen   = false;
        lock        = false;
        bewegungAn  = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The partner is told about the exit only while the connection is still marked open; a
        // finish after "beenden" has already set getrennt.
        if (!getrennt) sende("beenden");
        MainActivity.setzeNichtGestartet();
        // This stops the polling loop so it no longer posts verarbeite() to a finished activity.
        if (thread != null) thread.interrupt();
        thread = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spiel);

        // The handler is created again for each activity instance because the field is static.
        handler = new Handler(Looper.getMainLooper());
        dp = getResources().getDisplayMetrics().density;
        // The size of one board cell in pixels, e.g. 40 * 2.0 density = 80 px; all positions and
        // index conversions use this value.
        breite = Math.round(seite * dp);

        // Gadgets festlegen
        tich = findViewById(R.id.tich);
        tich.setVisibility(View.INVISIBLE);

        ischwarz = findViewById(R.id.ischwarz);
        ischwarz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bz = 6;
                sblinken();
            }
        });

        ich = findViewById(R.id.ich);
        brett = findViewById(R.id.brett);

        bende = findViewById(R.id.bende);
        bende.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beenden();
            }
        });
        bok = findViewById(R.id.bok);
        bok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                starten();
            }
        });

        idran = findViewById(R.id.idran);
        idran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feldZeigen();
            }
        });

        // Titel schreiben
        String id = "";
        // user must already be set through setzeUser() before the activity is created, or this
        // call fails.
        if(user.equals("Client")) {
            id = " (schwarz)";
            ich.setImageResource(stein_schwarz);
        }
        // Server and games against the computer both play white, so a Server title wins over the
        // Client title.
        if(user.equals("Server") || computer > 0) {
            id = " (weiß)";
            ich.setImageResource(stein_weiss);
        }
        if(id.length() > 0) tich.setVisibility(View.VISIBLE);
        setTitle("Gobang - " + user + id);

        // Siegzähler initialisieren
        twgewonnen = findViewById(R.id.wgewonnen);
        twgewonnen.setText("Siege:0");
        tsgewonnen = findViewById(R.id.sgewonnen);
        tsgewonnen.setText("Siege:0");

        /** Anzeige wer jetzt dran ist, einstellen */
        idran = findViewById(R.id.idran);
        tanzeige = findViewById(R.id.anzeige);
        tanzeige.setText("ist dran!");

        /** Musik einstellen */
        int maxStreams = 6;
        if (soundPool != null) soundPool.release();     // Töne des vorigen Spiels freigeben
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).build();
        } else {
            soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }
        // The entries are indexed by the constants START to KLACK2; the seventh slot stays unused.
        sm = new int[7];                        // Hilfsarray für die Musik
        sm[START]    = soundPool.load(this, R.raw.wapalawap,  1);
        sm[ABBRECHEN]= soundPool.load(this, R.raw.abbrechen,  1);
        sm[VERLOREN] = soundPool.load(this, R.raw.verloren,   1);
        sm[GEWONNEN] = soundPool.load(this, R.raw.tatatarara, 1);
        sm[KLACK]    = soundPool.load(this, R.raw.klack,      1);
        sm[KLACK2]   = soundPool.load(this, R.raw.klack2,     1);

        // Vibrator festlegen
        vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Only network games need the thread that reads queued messages.
        if(!user.equals("Einzel")) {                      // wenn Netzwerkspiel ...
            getrennt = false;                           // mit dem Partner verbunden
            thread = new Thread(new SpielThread());     // starte runnable Thread
            thread.start();                             // um Nachrichten auszulesen
        }

        einzel();
    }

    /** Frage aufrufen, ob Ein- oder Zweispieler-Spiel */
    private void einzel() {
        findViewById(R.id.einzel).setVisibility(View.VISIBLE);      // Anzeige Einzelspiel
        findViewById(R.id.spiel).setVisibility(View.GONE);          // Anzeige Spiel verbergen
    }

    /** Anzeige Auswahl Einzelspiel oder Spiel für zwei Spieler ist geklickt worden */
    private void starten() {
        computer = 0;
        setTitle("Gobang - Auf einem Gerät");
        RadioButton rb = findViewById(R.id.rb2);        // Spiel gegen Computer?
        if(rb.isChecked()) {
            computer = 1;
            setTitle("Gobang - Gegen Computer");
        }

        findViewById(R.id.einzel).setVisibility(View.GONE);     // Anzeige Einzelspiel verbergen
        findViewById(R.id.spiel).setVisibility(View.VISIBLE);   // Anzeige Spiel anzeigen

        spielfeldErstellen();
    }

    /** Mitteilung anzeigen */
    private void zeige(String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    /** Ob das Spiel wirklich abgebrochen werden soll? */
    private void dialog() {
        // Durch Klick ja gewählt
        DialogInterface.OnClickListener plistener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Clearing warten ends the 50 ms polling in anfrage().
                warten = false;
                abbrechen = true;
                dialog.dismiss();
            }
        };
        // Durch Klick nein gewählt
        DialogInterface.OnClickListener nlistener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                warten = false;
                abbrechen = false;
                dialog.dismiss();
            }
        };
        String s = "Willst du das Spiel tatsächlich abbrechen?";
        new AlertDialog.Builder(context).setMessage(s)
                .setPositiveButton("ja", plistener)
                .setNegativeButton("nein", nlistener).show();
    }

    /** Anfrage ob Spiel beendet werden soll? */
    public void anfrage() {
        // The check runs again every 50 ms until a dialog button clears warten.
        if(warten) handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                anfrage();
            }
        }, 50);
        else {
            // Answering "nein" only ends the polling and the game goes on.
            if(abbrechen) {
                abspielen(ABBRECHEN, 3);
                sende("beenden");
                getrennt = true;
                finish();
            }
        }
    }

    /** Spiel beenden anfragen */
    public void beenden() {
        warten = true;
        dialog();
        anfrage();
    }

    /** Töne abspielen */
    public void abspielen(int nr, int v) {
        // v is on a 0 to 10 scale, e.g. 3 gives a volume of 0.3.
        float vol = v / 10.0f;
        soundPool.play(sm[nr], vol, vol, 1, 0, 1.0f);       // spiele Musik, je nach Lautstärke
    }

    /**
     *  Steine schieben
     *  ----------------------
     */

    /** Entsperr-Ich ... */
    private void unlock(int dauer) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lock = false;                   // unlock
            }
         }, dauer);
    }
    /** Entsperr-Die-Anderen ... */
    private void unlock(final Stein stein, int dauer) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lock = false;                   // unlock
                eintragen(stein);
            }
        }, dauer);
    }

    /**
     * Converts a pixel position to the nearest cell index, e.g. x = 130 with breite = 80 gives
     * round(1.625) = 2.
     */
    private int gibI(Stein stein) {
        return Math.round(stein.getX() / breite);
    }
    private int gibJ(Stein stein) {
        return Math.round(stein.getY() / breite);
    }

    /** Stein auf dem Feld eintragen */
    private void eintragen(Stein stein) {
        int ia = stein.gibI(), ja = stein.gibJ(),       // alte Koordinaten
            in = gibI(stein), jn = gibJ(stein);       // neue Koordinaten;

        // neuen Stein eintragen, bei alter Position ein leeres Bild eintragen
        steine[in][jn] = stein;
        // This line must run after the new cell is written; when old and new are the same cell,
        // that cell ends up empty.
        steine[ia][ja] = new Stein(ia, ja, stein_leer);

        stein.setzeI(in);
        stein.setzeJ(jn);
    }

    /** Einzel-Stein verschieben */
    private void verschieben(Stein stein, int dauer) {
        lock = true;
        stein.animate()
             .x(stein.gibI() * breite)
             .y(stein.gibJ() * breite)
             .setDuration(dauer).start();

        unlock(dauer);                                  // setze lock nach dauer auf false
    }

    /** Schiebe Stein an posX posY */
    private void verschieben(final Stein stein, float posX, float posY, int dauer) {
        lock = true;
        stein.animate()
                .x(posX)
                .y(posY)
                .setDuration(dauer)
                .start();
        unlock(stein, dauer);                                // setze lock nach und mit Eintragen auf false
    }

    /**
     * If the target cell is taken, the stone still snaps back to its stored i/j because
     * eintragen() is skipped.
     */
    private void aufsFeldSetzen(final Stein stein, int dauer) {

        int di = gibI(stein), dj = gibJ(stein);                 // wo wurde der Stein losgelassen?
        Stein feld = gibStein(di, dj);

        // neue Position noch leer?
        if(feld != null) if(feld.istLeer()) eintragen(stein);   // wenn leer, dann Stein eintragen

        verschieben(stein, dauer);                              // stein wird auf richtige Position geschoben
    }

    /** Stein schubsen */
    private boolean schupsen(View v, MotionEvent me) {
        Stein stein = (Stein) v;
        final int dauer = 300;
        final float d = breite / 3, dd = breite;
        // Touches are ignored while another slide is still running.
        if (!lock) {
            float di, dj, posX = stein.getX() , posY = stein.getY(), x = me.getX(), y = me.getY(); // alte Postion merken
            di = dj = 0;
            if (x > d * 0 && x < d * 1) di = dd;
            if (x > d * 2 && x < d * 3) di = -dd;
            if (y > d * 0 && y < d * 1) dj = dd;
            if (y > d * 2 && y < d * 3) dj = -dd;

            posX = posX + di;
            posY = posY + dj;
            // Clamping keeps the target on the board, so a stone at the edge stays in place.
            if (posX < 0) posX = 0;               // _x_
            if (posX > (maxb - 1) * breite) posX = (maxb - 1) * breite;     //
            if (posY < 0) posY = 0;               //  y
            if (posY > (maxh - 1) * breite) posY = (maxh - 1) * breite;     //

            int i = Math.round(posX / breite), j = Math.round(posY / breite);       // Konvertiere in Feldindex
            Stein feld = gibStein(i, j);                    // wohin soll verschoben werden ...
            // The stone only moves if the target cell is empty; otherwise nothing happens.
            if(feld != null) if (feld.istLeer()) verschieben(stein, posX, posY, dauer);
        }
        // Returning false leaves the touch to other listeners.
        return false;
    }

    /** Stein bewegen */
    private boolean move(View v, MotionEvent event) {
        // This keeps the parent from taking over the drag gesture.
        v.getParent().requestDisallowInterceptTouchEvent(true);    // verbiete Parent das Intercepten

        // sperre weitere Verschiebeanweisungen an diesen Stein
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) lock = true;

        /**
         * Stein soll zum Finger hinbewegt werden
         * Stein-Center wird auf Punkt gesetzt
         */
        float
                x = event.getX() - breite / 2,                              // das ist der Gang zum Element
                y = event.getY() - breite / 2;
        // The stone only follows the finger while it is less than half a cell away, so a fast
        // swipe leaves it behind.
        if(Math.abs(x) < breite / 2 && Math.abs(y) < breite / 2) {          // nicht zu weit hinterherziehen
            v.setX(v.getX() + x);
            v.setY(v.getY() + y);
        }

        // abfangen, Event reagieren dem auf Cancel und Up
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
                zeige("Aktion abgebrochen!");
                break;
            case MotionEvent.ACTION_UP:
                aufsFeldSetzen((Stein) v, 300);
                break;
        }
        // Endereignis wird bearbeitet und nicht weitergegeben ...
        return true;
    }

    /**
     *  Spielfeld
     *  ----------------------
     */

    /** Spielfeld erstellen und Steine bearbeiten */
    private void spielfeldErstellen() {
        brett.removeAllViews();             // entferne alle vorhandenen Widgets im FrameLayout
        for(int j = 0; j < maxh; j++)
            for(int i = 0; i < maxb; i++) {
                brett.addView(new Feld(i, j));              // Feld erzeugen und ins Layout einfügen
                steine[i][j] = new Stein(i, j, stein_leer); // leeren Stein anlegen
            }

        abspielen(START, 3);
    }
    /** Stein an den Koordinaten i j ermitteln */
    private Stein gibStein(int i, int j) {
        if (i >= 0 && i < maxb && j >= 0 && j < maxh) return steine[i][j];
        return null;
    }

    private Stein gibStein(Feld feld) {
        return gibStein(feld.gibI(), feld.gibJ());
    }

    /**
     * Only for indices on the board; outside it gibStein returns null.
     */
    private boolean istLeer(int i, int j) {
        return gibStein(i, j).istLeer();
    }

    /**
     * A linear search over all children of the board. It finds a Feld only if it comes before any
     * Stein added later, because each child is cast to Feld.
     */
    private Feld gibFeld(int i, int j) {
        Feld feld;
        int anz = brett.getChildCount();

        for(int k = 0; k < anz; k++) {
            feld = (Feld) brett.getChildAt(k);
            if(i == feld.gibI() && j == feld.gibJ()) return feld;
        }
        return null;
    }

    private Feld gibFeld(Stein stein) {
        return gibFeld(stein.gibI(), stein.gibJ());
    }

    /** Eine bestehende 5er Kette ermitteln */
    private void ketteFinden(Stein stein) {
        if(stein == null) return;

        if(stein.istLeer()) {
            // An empty cell ends the run, unless a winning run is already stored.
            if(kette.size() > LAENGE) return;
            kette = new ArrayList<>();
        }
        else
            if (kette.size() == 0) kette.add(stein);
            else
                if (stein.gibF() == kette.get(0).gibF()) kette.add(stein);
                else {
                    // A different colour starts a new run with this stone, unless the old run
                    // already won.
                    if (kette.size() > LAENGE) return;
                    kette = new ArrayList<>();
                    if(!stein.istLeer()) kette.add(stein);
                }
    }

    /**
     * Scans every line in four directions. A winning run is caught by the size check at the start
     * of the next pass, so kette still holds it when the method returns.
     */
    private void ketteFinden() {
        kette = new ArrayList<>();
        int pos;

        /** Spalten suchen */
        for(int j = 0; j < maxh; j++) {
            if(kette.size() > LAENGE) return;
            kette = new ArrayList<>();

            for (int i = 0; i < maxb; i++)
                ketteFinden(gibStein(i, j));
        }

        /** Zeilen suchen */
        for(int i = 0; i < maxb; i++) {
            if(kette.size() > LAENGE) return;
            kette = new ArrayList<>();

            for(int j = 0; j < maxh; j++)
                ketteFinden(gibStein(i, j));
        }

        /** diagonal Links nach Rechts oben suchen */
        for (int versatz = -maxb + 1; versatz < maxb; versatz++) {
            if(kette.size() > LAENGE) return;
            kette = new ArrayList<>();
            pos = 0;
            for (int j = 0; j < maxh; j++){
                ketteFinden(gibStein(versatz + pos, j));
                pos++;
            }
        }

        /** diagonal Rechts nach Links unten suchen */
        for (int versatz = 0; versatz < (maxb - 1) * 2; versatz++) {
            if(kette.size() > LAENGE) return;
            kette = new ArrayList<>();
            pos = 0;
            for(int j = 0; j < maxh; j++){
                ketteFinden(gibStein(versatz - pos, j));
                pos++;
            }
        }
    }

    /** Stein eintragen -
     *  -------------------------
     */

    private boolean steinEintragen(int i, int j, boolean msg) {
        if(lock) return false;

        Stein stein = gibStein(i, j);
        if(stein == null) return false;
        if (stein.istLeer()) {
            if(msg) {                           // ist er mir gesetzte Stein
                abspielen(KLACK, 3);
                vib.vibrate(70);
            }
            // The colour comes from whose turn it is, so dran must not change before this call.
            steine[i][j].setzeF(istDran());
            // The grid stone is only added to the board when it gets its colour; empty stones are
            // never shown.
            brett.addView(steine[i][j]);
            return true;
        }
        else return false;
    }

    /**
     * Stein auf das Feld setzten,
     * nur wenn Zug des Gegners bereits vollständig ausgeführt wurde !!!
     */

    private boolean steinEintragen(Feld feld) {
        if(lock) return false;

        int i = feld.gibI(), j = feld.gibJ();
        // The move is sent as "i:j" even before the local checks, and the partner applies it
        // through verarbeite().
        sende(Integer.toString(i) + ":" + Integer.toString(j));     // sende eigenen Zug

        return steinEintragen(i, j, true);
    }
    /**
     * White moves when dran is true.
     */
    private int istDran() {
        if (dran) return stein_weiss;
        return stein_schwarz;
    }

    /**
     * Applies a move received from the partner, with no sound and no message.
     */
    private void steinSetzen(int i, int j) {
        if(steinEintragen(i, j, false)) {
            if (!spielEnde()) naechster();
        }
    }

    /** Stein setzen bei Klick auf das Feld */
    private void steinSetzen(Feld feld) {

        // In a network game only the player whose colour matches dran may move; on one device
        // either side may.
        if ((dran && meineFarbe == weiss)                               // ich bin dran,
                || (!dran && meineFarbe == schwarz)
                || user.equals("Einzel") ) {                            // ich darf setzten ?
            if(!lock) {
                // Clears the hint cell shown by feldZeigen().
                feldLoeschen();
                // Stein eintragen
                if (steinEintragen(feld) && !spielEnde()) naechster();
            }
            else zeige("Bitte warten!");
        } else zeige("Du bist nicht dran!");
    }

    /**
     *  Spiel-Logik
     *  --------------------
     */

    /** Feld-Logik für den Computer -
      * -------------------------------------
     */
    private int werten(int f, Stein stein, int dx, int dy) {
        boolean weiter = true;
        int k = 0,                              // k ist ein Zähler nach der ersten Richtung,
            i, j, x, y, sf;
        Stein feld;

        x = stein.gibI();
        y = stein.gibJ();
        while(weiter) {
            x = x + dx;
            y = y + dy;
            feld = gibStein(x, y);
            if(feld == null) weiter = false;
            else {
                sf = feld.gibF();
                if(f == sf )        k = k + 2;
                else {
                    if(sf == stein_leer) k++;
                    weiter = false;
                }
            }
        }

        weiter = true;
        i = -dx;
        j = -dy;        // kehre Vorzeichen um um die andere Richtung zu nutzen
        x = stein.gibI();
        y = stein.gibJ();
        while(weiter) {                                     // steuere die andere Seite
            x = x + i;
            y = y + j;
            feld = gibStein(x, y);
            if(feld == null) weiter = false;                   // geschafft
            else {
                sf = feld.gibF();
                if(f == sf )        k = k + 2;
                else {
                    if(sf == stein_leer) k++;               // wenn freies Feld dann versuche!
                    weiter = false;                         // ansonsten nur wenn freies Feld
                }
            }
        }

        return k;
    }

    /**
     * Stores for each empty cell the best line score for white (w) and for black (s); occupied
     * cells keep their old values.
     */
    private void werten() {

        int w, s, sf, wf, k;
        Stein stein;
        for (int i = 0; i < maxb; i++)
            for(int j = 0; j < maxh; j++) {
                sf = stein_schwarz;                             // Farben des Computers und des
                wf = stein_weiss;                               // Partners (weiß)
                stein = gibStein(i, j);
                if (stein.istLeer()) {
                    stein.setzeW(0);                    // setzte für j Feld Versuche zurück
                    stein.setzeS(0);
                    // Spalten prüfen
                    w = werten(wf, stein, 1, 0);
                    s = werten(sf, stein, 1, 0);
                    // Zeilen prüfen
                    k = werten(wf, stein, 0, 1);
                    if(k > w) w = k;                    // nur wichtige Ergebnisse übernehmen
                    k = werten(sf, stein, 0, 1);
                    if(k > s) s = k;
                    // diagonal links oben suchen
                    k = werten(wf, stein, -1, 1);
                    if(k > w) w = k;
                    k = werten(sf, stein, -1, 1);
                    if(k > s) s = k;
                    // diagonal rechts unten suchen
                    k = werten(wf, stein, 1, 1);
                    if(k > w) w = k;
                    k = werten(sf, stein, 1, 1);
                    if(k > s) s = k;
                    // Block
                    if (w == s)  w++;                   // wenn beides gleich viel,
                                                        // dann Block gegen Weiß bevorzugen
                    // Ergebnis übernehmen
                    stein.setzeW(w);
                    stein.setzeS(s);
                }
            }
    }

    /** Stein auf mögliches Feld setzen */
    private Stein feldFinden() {
        werten();               // erzeuge Wertetabelle
        int max =  -1, k;
        Stein stein;

        /** Maximum im Einzelnen suchen */
        for(int i = 0; i < maxb; i++)
            for(int j = 0; j < maxh; j++) {                     // suche alle Felder an i j ab
                stein = gibStein(i, j);
                if (stein.istLeer()) {
                    k = stein.gibS();                     // zuerst Suche nach Schwarz-Maximum
                    if (k > max) max = k;
                    k = stein.gibW();
                    if (k > max) max = k;
                }
            }

        /** mit Maximum das Beste suchen */
        if (max <= 3)                               // nimm Feld (4, 4), wenn kein Feld mehr als 3 Punkte hat
            return gibStein(4, 4);

        ArrayList<Stein> felder = new ArrayList<>();

        for(int i = 0; i < maxb; i++)
            for(int j = 0; j < maxh; j++) {                // suche alle Felder an i j ab
                stein = gibStein(i, j);
                if (stein.istLeer()) {
                    // A cell is a candidate if either of its two scores reaches the maximum.
                    if(stein.gibS() == max || stein.gibW() == max) felder.add(stein);
                }
            }

        int anz = felder.size();                // Anzahl der günstigsten Felder
        felder.trimToSize();                    // feldarray zusammenstutzen
        Random random = new Random();

        int z = 0;
        if(anz > 1) {
            z = random.nextInt(anz);             // erzeuge zwischen 0 und anz-1
        }

        return felder.get(z);
    }

    /**
     * Shows the computer's suggested cell as a hint on the matching Feld.
     */
    private void feldZeigen () {
        zeigFeld = gibFeld(feldFinden());
        zeigFeld.setImageResource(R.drawable.zeige);
    }

    private void feldLoeschen () {
        if(zeigFeld != null) zeigFeld.setImageResource(R.drawable.leer);
    }

    /** soll blinken ... */
    private void sblinken() {
        if(blinkStein == null) return;

        if (bz % 2 == 0) blinkStein.setImageResource(stein_leer);
        else blinkStein.setImageResource(stein_schwarz);

        if(--bz > 0)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sblinken();
                }
            }, 200);
    }

    /** Computer ist am Zug */
    private void computerStart() {
        Stein neu = gibStein(4, 4);
        blinkStein = neu;
        bz = 6;
        sblinken();
        abspielen(KLACK, 3);
        vib.vibrate(70);

        // The colour is set before naechster() switches the turn.
        neu.setzeF(istDran());
        brett.addView(neu);

        naechster();
    }

    /** Computer überlegt, wohin er setzen soll */
    private void computerZieht() {
        Stein neu = feldFinden();
        if(neu != null) {
            blinkStein = neu;
            bz = 6;
            sblinken();
            abspielen(KLACK, 3);
            vib.vibrate(70);

            neu.setzeF(istDran());
            brett.addView(neu);
            if (!spielEnde()) naechster();
        }
        else zeige("Fehler!\nKein Feld gefunden!");
    }

    /**
     * The computer plays black, so it moves as soon as the turn passes to black in a game against
     * it.
     */
    private void naechster() {
        dran = !dran;
        idran.setImageResource(istDran());
        if(!dran && computer > 0) computerZieht();
    }

    /** soll Gewinner anzeigen ... */
    private void blinken() {

        int anz = kette.size(), f;

        // An empty kette means there is no winner to show.
        if(anz == 0) return;
        kette.trimToSize();

        f = kette.get(0).gibF();                        // Ermittle Farbe des gewinners
        for (int i = 0; i < anz; i++) {
            if (bz % 2 == 0) kette.get(i).setImageResource(stein_leer);
            else {
                kette.get(i).setImageResource(f);
                abspielen(KLACK2, 1);
            }
        }

        if(--bz > 0)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    blinken();
                }
            }, 300);
        else
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    neuesSpiel();
                }
            }, 2000);
    }

    /** Starte ein neues Spiel */
    private void neuesSpiel() {
        zeige("Neues Spiel!");
        spielfeldErstellen();
        lock = false;                               // das neue Spiel ist frei
        // The opening player changes every game.
        start = !start;                             // wechsle den Beginn
        dran = start;                               // wer zu beginnt ist dran ;-)

        idran.setImageResource(istDran());
        // If black opens against the computer, it places its first stone at once.
        if(!dran && computer > 0) computerStart();
    }

    /** Existieren noch leere Felder?
     * ---------------------------------
     *
     */

    private boolean voll() {
        for (int i = 0; i < maxb; i++)
            for (int j = 0; j < maxh; j++) {
                if(istLeer(i, j)) return false;
            }

        zeige("Das Spielfeld ist voll!");
        return true;
    }

    /** Prüft, ob das Spiel zu Ende ist (Spielfeld voll oder 5er Kette) */
    private boolean spielEnde() {
        boolean b = false;
        int musik = -1, f;
        String gewinner = "Keiner";
        b = voll();

        ketteFinden();
        if(kette.size() > LAENGE) {
            f = kette.get(0).gibF();         //  Farbe des Gewinners ermitteln
            if(f == stein_weiss) {           // WEISS hat gewonnen
                ++wgewonnen;
                gewinner = "Weiss";
                // The sound depends on the local player's colour: Server and computer games play
                // white, Client plays black.
                if(user.equals("Server")) musik = VERLOREN;
                if(user.equals("Client") || computer > 0) musik = GEWONNEN;
            }
            else {
                ++sgewonnen;
                gewinner = "Schwarz";
                if(user.equals("Client")) musik = GEWONNEN;
                if(user.equals("Server") || computer > 0) musik = VERLOREN;
            }
            String s = "Siege: ";
            tsgewonnen.setText(s + sgewonnen);
            twgewonnen.setText(s + wgewonnen);
            b = true;
            lock = true;                            // gesperrt bis zum neuen Spiel

            if(musik > -1) {
                final int fmusik = musik;
                // The sound plays first; blinking and the new game only follow 5 seconds later.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        abspielen(fmusik, 10);
                    }
                });
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bz = 10;
                        blinken();
                    }
                }, 5000);
            }else {
                bz = 10;
                blinken();
            }
        }
        if(b)zeige(gewinner + " gewinnt!");              // mitteilen, dass Gewinner feststeht
        return b;
    }

    /**
     * Must be called before the activity starts; "Client" plays black and every other user plays
     * white.
     */
    public static void setzeUser(String u) {
        user = u;
        meineFarbe = weiss;
        if(u.equals("Client")) meineFarbe = schwarz;     // hole das Aktionsfarbe vom User
    }

    /**
     * Called from outside the activity; entries are used by verarbeite().
     */
    public static void setzeNachricht(String s) {
        nachrichten.add(s);                             // Füge die Nachricht in die Liste der Nachrichten hinzu
    }

    public static void loescheNachrichten() {
        nachrichten = new ArrayList<>();                // lösche alle Nachrichten
    }

    /**  Netzwerk-Logik
     *  -----------------------
     */

    /** sende einen String über das Netzwerk */
    private void sende(String nachricht) {
        if(!user.equals("Einzel")) {                    // nur wenn Netzwerkspiel ...
            MainActivity.sende(nachricht);
        }
    }

    /** zu tuende Aktion ...*/
    private void verarbeite() {
        int i, j;

        if(nachrichten.size() > 0) {
            nachrichten.trimToSize();
            String nachricht = nachrichten.get(0);          // hole erste Nachricht
            nachrichten.remove(0);                          // lösche sie aus Liste
            String[] stringListe = nachricht.split(":");

            /** Nachricht auswerten */
            if(stringListe.length == 1) {                   // sind solo-Befehle ?
                if (nachricht.equals("beenden")) {
                    abspielen(ABBRECHEN, 7);
                    String anderen = "Server";
                    if (user.equals("Server")) anderen = "Client";
                    zeige("Spiel wurde vom " + anderen + " beendet!");
                    getrennt = true;
                    finish();
                }
            }

            if(stringListe.length == 2) {           // Nachricht kommt mit zwei Parametern
                // Both parts must be whole numbers, or parseInt throws.
                i = Integer.parseInt(stringListe[0]);
                j = Integer.parseInt(stringListe[1]);
                steinSetzen(i, j);
            }
        }
    }

    /** Thread-Klasse um auf Nachrichten zu warten */
    class SpielThread implements Runnable {

        @Override
        public void run() {
            while(!Thread.interrupted()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                verarbeite();
                            }
                        });
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Klasse zum Verwalten von Einzelsteinen
     */
    private class Stein extends ImageView {

        int i, j, f, s, w;

        public Stein(int i, int j, int f) {
            super(context);
            this.i = i;
            this.j = j;
            this.f = f;

            s = w = 0;                                  // die Punkte zurücksetzen

            setImageResource(f);
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Dragging and pushing only work while bewegungAn is set; white stones follow
                    // the finger and black stones are pushed.
                    if(bewegungAn) {
                        Stein stein = (Stein) v;
                        int f = stein.gibF();
                        if (f == stein_weiss) return move(v, event);
                        else if (f == stein_schwarz) return schupsen(v, event);
                    }
                    return false;
                }
            });
            FrameLayout.LayoutParams pb = new FrameLayout.LayoutParams(breite, breite);
            pb.gravity = Gravity.LEFT | Gravity.TOP;

            // The start position comes from the index; later moves change x/y by animation, not
            // the margins.
            pb.leftMargin = Math.round(breite * i);
            pb.topMargin = Math.round(breite * j);
            this.setLayoutParams(pb);
        }

        private int gibI() {
            return i;
        }

        private int gibJ() {
            return j;
        }

        private int gibF() {
            return f;
        }

        private int gibS() {
            return s;
        }

        private int gibW() {
            return w;
        }

        /**
         * Setzte Position (Index)
         * @param {int}i
         */
        private void setzeI(int i) {
            this.i = i;
        }

        /**
         * Position (Index)
         * @param {int} j
         */
        private void setzeJ(int j) {
            this.j = j;
        }

        /**
         * Image setzen
         * @param {int} f
         */
        private void setzeF(int f) {
            this.f = f;
            setImageResource(this.f);
        }

        /**
         * Anzahl der Punkte für Schwarz
         * @param {int} s
         */
        private void setzeS(int s) {
            this.s = s;
        }

        /**
         * Anzahl der Punkte für Weiß (Partner)
         * @param {int} w
         */
        private void setzeW(int w) {
            this.w = w;
        }

        /**
         * A stone is empty when its image is the empty stone drawable.
         */
        private boolean istLeer() {
            return f == stein_leer;
        }
    }

    /**
     * Klasse zum Verwalten der Spielfelder
     */
    private class Feld extends ImageView {

        private int i, j;

        public Feld(int i, int j) {
            super(context);
            this.i = i;
            this.j = j;
            setImageResource(leer);
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    steinSetzen((Feld) v);
                }
            });

            FrameLayout.LayoutParams pb = new FrameLayout.LayoutParams(breite, breite);
            pb.gravity = Gravity.LEFT | Gravity.TOP;
            pb.leftMargin = breite * i;
            pb.topMargin = breite * j;
            // breite must already be set from the display density before any cell is created.
            this.setLayoutParams(pb);                   // geht nur mit Layoutbreite > 0
        }

        private int gibI() {
            return i;
        }

        private int gibJ() {
            return j;
        }
    }

}
