/*
 * Starts a Gobang game either on this device or over a TCP connection on PORT, and passes lines of
 * text between the two partners. The single-play button starts the game directly. The server
 * button waits on a background thread for exactly one client, and the client button connects to
 * the typed address. Once connected, the game activity is started on the UI thread and a reader
 * thread hands each received line to SpielActivity.setzeNachricht. sende queues outgoing lines on
 * one executor thread that writes through the shared static schreiber, and gestartet blocks a
 * second game until setzeNichtGestartet clears it.
 */
package app.gobang;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Startbildschirm: Spiel auf einem Gerät oder Netzwerkspiel als Server (weiß) bzw. Client (schwarz)
 */
public class MainActivity extends AppCompatActivity {

    /** Port, auf dem der Server auf den Partner wartet */
    public static final int PORT = 4711;

    /**
     * Static, so it outlives MainActivity instances; it is set by spielStarten and cleared only by
     * setzeNichtGestartet.
     */
    private static boolean gestartet = false;
    /**
     * The three connection fields are volatile because the connection thread writes them while the
     * sender thread and the UI read them.
     */
    private static volatile ServerSocket serverSocket;
    private static volatile Socket socket;
    private static volatile PrintWriter schreiber;
    // Netzwerkzugriffe dürfen nicht im UI-Thread laufen; ein Thread hält die Reihenfolge ein
    private static ExecutorService sender = Executors.newSingleThreadExecutor();

    private EditText tadresse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tadresse = findViewById(R.id.adresse);
        findViewById(R.id.beinzel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spielStarten("Einzel");
            }
        });
        findViewById(R.id.bserver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zeige("Warte auf Client ...");
                // A null address selects the server role in verbinden.
                verbinden(null);
            }
        });
        findViewById(R.id.bclient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String adresse = tadresse.getText().toString().trim();
                // The input is trimmed first, so an address of only spaces counts as empty.
                if (adresse.isEmpty()) zeige("Bitte die Adresse des Servers eingeben!");
                else verbinden(adresse);
            }
        });
    }

    /** Mitteilung anzeigen */
    private void zeige(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /** Spiel starten, nur wenn noch keines läuft */
    private void spielStarten(String user) {
        // A second click or a second connection while a game runs does nothing.
        if (gestartet) return;
        gestartet = true;
        // The role and the cleared message store are set before startActivity, and both are static
        // on SpielActivity.
        SpielActivity.setzeUser(user);
        SpielActivity.loescheNachrichten();
        startActivity(new Intent(this, SpielActivity.class));
    }

    /** Das Spiel ist zu Ende, ein neues darf starten */
    public static void setzeNichtGestartet() {
        gestartet = false;
    }

    /** Ohne Adresse als Server auf den Partner warten, sonst als Client mit dem Server verbinden */
    private void verbinden(final String adresse) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Closing the old connection first frees PORT for a new ServerSocket and makes
                    // pending sende calls drop their lines.
                    trennen();
                    if (adresse == null) {
                        serverSocket = new ServerSocket(PORT);
                        // accept blocks this background thread until a client connects.
                        socket = serverSocket.accept();
                        // Closing the listener right after the first accept refuses any further
                        // client.
                        serverSocket.close();                   // nur ein Partner
                    } else socket = new Socket(adresse, PORT);
                    // Autoflush is on, so every println goes out at once and no explicit flush is
                    // needed.
                    schreiber = new PrintWriter(socket.getOutputStream(), true);
                    final BufferedReader leser = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            spielStarten(adresse == null ? "Server" : "Client");
                            // lesen still starts even when spielStarten returned early because a
                            // game was already running.
                            lesen(leser);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            zeige("Keine Verbindung!");
                        }
                    });
                }
            }
        }).start();
    }

    /** alte Verbindung schließen */
    private static void trennen() throws IOException {
        // schreiber is cleared before the sockets close, so queued sende tasks skip writing
        // instead of using a closed stream.
        schreiber = null;
        if (serverSocket != null) serverSocket.close();
        if (socket != null) socket.close();
    }

    /** Nachrichten des Partners zeilenweise lesen und dem Spiel übergeben */
    private void lesen(final BufferedReader leser) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String zeile;
                    // readLine returns null when the partner closes its side; a locally closed
                    // socket throws instead, and both cases end the thread.
                    while ((zeile = leser.readLine()) != null) {
                        final String nachricht = zeile;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SpielActivity.setzeNachricht(nachricht);
                            }
                        });
                    }
                } catch (IOException e) {
                    // Verbindung getrennt
                }
            }
        }).start();
    }

    /** sende eine Nachricht an den Partner */
    public static void sende(final String nachricht) {
        // The single executor thread keeps outgoing lines in call order and off the UI thread;
        // without a connection a line is silently dropped.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                if (schreiber != null) schreiber.println(nachricht);
            }
        });
    }
}
