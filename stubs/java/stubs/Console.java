/*
 * The start console: the example that plays the page's and the host's part. It launches
 * MainActivity under Robolectric (stubs/run start) and reads commands from standard input, one per
 * line; README lists them. It prints what the app sends back (Host's lines).
 */
package stubs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.webkit.WebMessageCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Console.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host.echo = true;
        Host host = new Host();
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null;) input.add(line);
            } catch (Exception ignored) {
            }
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("ready: MainActivity started; type commands (README)");
        while (true) {
            // While no command waits, the loop pumps every 20 ms; under Robolectric, queued
            // main-thread work and started services only progress when pumped.
            String line = input.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.pump();
                continue;
            }
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            try {
                command(host, line);
            } catch (Exception error) {
                System.out.println("error " + error);
            }
        }
        host.close();
    }

    private static void command(Host host, String line) throws Exception {
        if (line.startsWith("{")) {
            host.post("androidBridge", new WebMessageCompat(line));
            return;
        }
        String[] words = line.split(" ");
        String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "js": host.answer(rest); break;
            case "post": host.post(words[1], new WebMessageCompat(rest.substring(words[1].length()).trim())); break;
            case "postfile": {
                File file = new File(words[4]);
                long offset = words.length > 5 ? Long.parseLong(words[5]) : 0;
                int length = (int) (words.length > 6 ? Long.parseLong(words[6]) : file.length() - offset);
                // The frame is a 36-byte head, holding the ASCII of the third word and then an int
                // from the fourth, with unused head bytes left zero, followed by the file's bytes
                // from offset, by default up to its end.
                ByteBuffer frame = ByteBuffer.allocate(36 + length);
                frame.put(words[2].getBytes(StandardCharsets.US_ASCII)).putInt(Integer.parseInt(words[3]));
                try (RandomAccessFile data = new RandomAccessFile(file, "r")) {
                    data.seek(offset);
                    data.readFully(frame.array(), 36, length);
                }
                host.post(words[1], new WebMessageCompat(frame.array()));
                break;
            }
            case "choose": host.choose(files(words)); break;
            case "result": host.result(Integer.parseInt(words[1]), files(Arrays.copyOfRange(words, 1, words.length))); break;
            case "grant": host.grant(words[1]); break;
            case "ask": host.ask(words[1]); break;
            // The activity is paused before the new intent and resumed after it.
            case "intent": host.controller().pause().newIntent(new Intent(words[1])).resume(); break;
            case "broadcast": host.broadcast(words[1]); break;
            case "back": host.activity.getOnBackPressedDispatcher().onBackPressed(); break;
            case "click": host.click(rest); break;
            case "dialog": dialog().getListView().performItemClick(null, Integer.parseInt(words[1]), 0); break;
            case "button":
                dialog().getButton("positive".equals(words[1]) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "pause": host.controller().pause(); break;
            case "resume": host.controller().resume(); break;
            case "restart": host.restart(); break;
            default: System.out.println("error unknown command " + words[0]);
        }
        host.pump();
    }

    private static File[] files(String[] words) {
        File[] files = new File[words.length - 1];
        for (int i = 1; i < words.length; i++) files[i - 1] = new File(words[i]).getAbsoluteFile();
        return files;
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) throw new IllegalStateException("no dialog on screen");
        return dialog;
    }
}
