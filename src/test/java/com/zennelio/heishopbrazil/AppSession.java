/*
 * Runs the app under Robolectric from a script of text commands and prints what happens. The
 * process environment is read first so that the first launch already sees maintenance, being
 * offline, the reported versions and the push token. The app is then launched and its screen
 * dumped, and each command is echoed with "> " before `execute` dispatches it to the driver, the
 * host or a shadow. A RuntimeException from one command is printed with "! " and the script goes
 * on. Any other exception ends the run, and try-with-resources closes the host either way.
 */
package com.zennelio.heishopbrazil;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's run under Robolectric for the start command (not a test: AppMain runs it). Commands
 * come from the system property "app.commands" (one per line) or, when that is empty, from
 * standard input. The environment variables SHOP_MAINTENANCE and DEVICE_OFFLINE start it with the
 * shop's server under maintenance or with the device offline; SHOP_APP_VERSION is the app version
 * the shop's status reports, STORE_VERSION the one the Play Store offers (as `store` does), and
 * PUSH_TOKEN the device's push token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPageWebView.class, ShadowPlayStore.class, ShadowInstanceIdService.class, ShadowKeyboardDecorView.class})
public class AppSession {

    @Test
    public void run() throws Exception {
        // The host is closed when the block ends, whether the commands finish or an exception
        // leaves the block.
        try (AppHost host = new AppHost()) {
            // Only the presence of these variables counts, so any value, even an empty one, turns
            // the state on.
            if (System.getenv("SHOP_MAINTENANCE") != null) {
                host.server.setMaintenance(true);
            }
            if (System.getenv("DEVICE_OFFLINE") != null) {
                host.goOffline();
            }
            if (System.getenv("SHOP_APP_VERSION") != null) {
                host.server.setAppVersion(System.getenv("SHOP_APP_VERSION"));
            }
            if (System.getenv("STORE_VERSION") != null) {
                // A STORE_VERSION that is not a number throws here, outside the per-command catch,
                // so the run ends before launch.
                ShadowPlayStore.offer(Integer.parseInt(System.getenv("STORE_VERSION")));
            }
            if (System.getenv("PUSH_TOKEN") != null) {
                ShadowInstanceIdService.setToken(System.getenv("PUSH_TOKEN"));
            }
            // The driver prints to the same stream as the echoes, so each command's output follows
            // its "> " line.
            AppDriver driver = new AppDriver(System.out);
            driver.launch();
            driver.dump();
            // `commands()` collects the whole input before the first command runs, so commands
            // piped on standard input only start once the input ends.
            for (String command : commands()) {
                System.out.println("> " + command);
                try {
                    // Trimming turns a blank or whitespace-only line into "", which `execute`
                    // ignores. It also removes a trailing carriage return.
                    execute(host, driver, command.trim());
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
            }
        }
    }

    private static List<String> commands() throws Exception {
        // With a default of "", an unset property and an empty one both fall through to standard
        // input.
        String given = System.getProperty("app.commands", "");
        List<String> commands = new ArrayList<>();
        if (!given.isEmpty()) {
            // `split` drops trailing empty strings, so a final newline in the property adds no
            // blank command.
            for (String line : given.split("\n")) {
                commands.add(line);
            }
            return commands;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            commands.add(line);
        }
        return commands;
    }

    private static void execute(AppHost host, AppDriver driver, String command) throws Exception {
        // The limit of 3 keeps any spaces in the last argument. For example, "type search tenis
        // azul" gives ["type", "search", "tenis azul"].
        String[] parts = command.split(" ", 3);
        switch (parts[0]) {
            case "type":
                driver.type(parts[1], parts.length > 2 ? parts[2] : "");
                break;
            case "click":
                driver.click(parts[1]);
                break;
            case "creator":
                driver.creator(parts[1]);
                break;
            case "icon":
                // Only the exact word "drop" passes true. "icon" alone or any other word passes
                // false.
                driver.icon(parts.length > 1 && parts[1].equals("drop"));
                break;
            case "store":
                ShadowPlayStore.offer(Integer.parseInt(parts[1]));
                break;
            case "camera":
                // Nothing runs now: the file name is only stored in a system property for later
                // use.
                System.setProperty("standin.camera.image", parts[1]);
                break;
            case "link":
                driver.link(parts[1], parts.length > 2 ? parts[2] : "");
                break;
            case "back":
                driver.back();
                break;
            case "swipe":
                driver.swipe(parts[1]);
                break;
            case "download":
                driver.download(parts[1], parts.length > 2 ? parts[2] : "");
                break;
            case "finger":
                // The finger matches unless the argument is "other", so a bare "finger" passes
                // true.
                driver.finger(parts.length < 2 || !parts[1].equals("other"));
                break;
            case "rotate":
                driver.rotate();
                break;
            case "wait":
                driver.waitFor(Long.parseLong(parts[1]));
                break;
            case "launch":
                driver.launch();
                break;
            case "open":
                driver.open(new Intent(Intent.ACTION_VIEW, Uri.parse(parts[1])));
                break;
            case "offline":
                host.goOffline();
                // Settling after the connectivity change lets the app react before the next
                // command, which is the same step the offline test takes.
                driver.settle();
                break;
            case "online":
                host.goOnline();
                driver.settle();
                break;
            case "allow":
            case "deny":
                // Both words share one call, and only "allow" passes true.
                driver.answerPermissions(parts[0].equals("allow"));
                break;
            case "page":
                driver.page(parts[1], parts.length > 2 ? parts[2] : "");
                break;
            case "dump":
                driver.dump();
                break;
            case "":
                break;
            default:
                // An unknown word prints this usage line rather than throwing, so it never reaches
                // the "! " exception output.
                System.out.println("! commands: type <id> <text> | click <id> | creator <id> | icon [drop] | camera <file> | store <version> | link <id> <url> | download <id> <url>"
                        + " | page <id or url part> [<function>] <json> | swipe <id> | finger [other] | rotate | allow | deny | wait <ms> | offline | online"
                        + " | launch | open <url> | back | dump");
        }
    }
}
