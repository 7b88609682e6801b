package com.cymezo.glassesbridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: opens MainActivity and runs the steps given in -Dsteps, separated by ';':
 * "tap LABEL", "type LABEL=TEXT", "touch LABEL" (a finger down and up on the view's centre),
 * "swipe LABEL left|right", "scan CODE" (the open scanner's camera sees CODE), "back", "wait SECONDS". After each step it prints the screen's
 * texts and writes target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void run() throws Exception {
        AppHost host = new AppHost();
        show(host, 0, "start");
        String[] steps = System.getProperty("steps", "").split(";");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i].trim();
            if (step.isEmpty()) continue;
            String argument = step.contains(" ") ? step.substring(step.indexOf(' ') + 1).trim() : "";
            boolean done = true;
            if (step.startsWith("tap ")) done = host.tap(argument);
            else if (step.startsWith("type ")) done = host.type(argument.substring(0, argument.indexOf('=')),
                    argument.substring(argument.indexOf('=') + 1));
            else if (step.startsWith("touch ")) done = host.touch(argument);
            else if (step.startsWith("swipe ")) done = host.swipe(argument.substring(0, argument.lastIndexOf(' ')).trim(),
                    argument.endsWith(" right"));
            else if (step.startsWith("scan ")) done = host.scan(argument);
            else if (step.equals("back")) host.back();
            else if (step.startsWith("wait ")) host.waitFor((long) (Double.parseDouble(argument) * 1000));
            else done = false;
            show(host, i + 1, step + (done ? "" : "  (not found)"));
        }
    }

    private static void show(AppHost host, int number, String step) throws Exception {
        String path = "target/screen-" + number + ".png";
        host.screenshot(path);
        System.out.println("== " + step + " -> " + path + "\n" + host.texts());
    }
}
