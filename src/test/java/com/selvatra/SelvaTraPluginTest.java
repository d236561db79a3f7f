/*
 * Drives the SelvaTra plug-in end to end through the stub Console server, which is rooted in a
 * JUnit temporary folder. Each test feeds it scripted lines and checks the printed text followed
 * by the locks.properties file left behind. run captures System.out while Console enables the
 * plug-in, plays one line per tick and disables it at end of input. Most tests start from LOCKED:
 * place a Crafter, fill two slots, disable one, grant op, aim at it and lock it.
 */
package com.selvatra;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SelvaTraPluginTest {
    // Template slots 1 and 5 (amounts 1 and 3), disabled slot 9.
    private static final String LOCKED = """
            setblock 2 64 0 CRAFTER
            item 2 64 0 0 STICK 1
            item 2 64 0 4 STICK 3
            toggle 2 64 0 8
            op
            look 2 64 0
            /selvatra
            """;
    /**
     * The Crafter's key as it appears in locks.properties, colons backslash-escaped; finding it in
     * the file means the lock was saved.
     */
    private static final String KEY = "world\\:2\\:64\\:0";

    @TempDir
    Path dir;

    // What the server prints, then locks.properties.
    private String run(String lines) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new Console(dir.toFile()).run(new ByteArrayInputStream(lines.getBytes()));
        } finally {
            // Restored in finally so a failing script doesn't leave later output going to this
            // buffer.
            System.setOut(out);
        }
        // Files.readString throws when no locks.properties exists, so every test also needs the
        // plug-in to save on stop, even for an empty script.
        return printed + Files.readString(dir.resolve("plugins/SelvaTra/locks.properties"));
    }

    @Test
    void startsAndSavesOnStop() throws Exception {
        String out = run("");
        assertTrue(out.contains("[SelvaTra] SelvaTra v1.0.3 enabled - "), out);
        assertTrue(out.contains("SelvaTra persistent locks"), out);
    }

    @Test
    void locksFilledSlotsWhateverTheirAmountAndTheDisabledSlots() throws Exception {
        String out = run(LOCKED);
        // Messages number slots from 1, so the script's zero-based slots 0, 4 and 8 appear as 1, 5
        // and 9.
        assertTrue(out.contains("Crafter locked! One item will remain in template slots: 1, 5\n"), out);
        assertTrue(out.contains("Disabled slots locked too: 9\n"), out);
        // Masks hold bit i for zero-based slot i: slots 0 and 4 give 1 + 16 = 17, and disabled
        // slot 8 gives 256.
        assertTrue(out.contains(KEY + "=17\n") && out.contains(KEY + ".disabled=256\n"), out);
    }

    @Test
    void statusTellsWhetherLocked() throws Exception {
        String out = run(LOCKED + "/selvatra status\n");
        assertTrue(out.contains("This Crafter is locked. Template slots: 1, 5\n§7Disabled slots: 9\n"), out);
    }

    @Test
    void anyOtherArgumentUnlocks() throws Exception {
        // The test expects off, though not a named subcommand, to unlock all the same.
        String out = run(LOCKED + "/selvatra off\n/selvatra status\n");
        assertTrue(out.contains("Crafter unlocked.\n§eThis Crafter is not locked."), out);
        assertFalse(out.contains(KEY), out);
    }

    @Test
    void refusesConsoleStrangersWrongTargetsAndEmptyCrafters() throws Exception {
        // Refusals in turn: a line without a slash comes from the console sender, the first
        // /selvatra precedes op, the next targets a chest, and the last aims at an empty Crafter.
        String out = run("""
                selvatra
                setblock 2 64 0 CRAFTER
                look 2 64 0
                /selvatra
                op
                setblock 1 64 0 CHEST
                look 1 64 0
                /selvatra
                look 2 64 0
                /selvatra
                """);
        assertTrue(out.contains("This command can only be used by a player."), out);
        assertTrue(out.contains("You don't have permission to use SelvaTra."), out);
        assertTrue(out.contains("Look directly at a Crafter within 6 blocks."), out);
        assertTrue(out.contains("Put the recipe/template items in the Crafter before locking it."), out);
        assertFalse(out.contains(KEY), out);
    }

    @Test
    void craftNeedsTwoInEveryTemplateSlotAndRestoresDisabledSlots() throws Exception {
        String out = run(LOCKED + """
                toggle 2 64 0 3
                power 2 64 0
                show 2 64 0
                item 2 64 0 0 STICK 2
                power 2 64 0
                show 2 64 0
                """);
        // The cancelled craft leaves both stacks as they were and only slot 8 disabled, so slot
        // 3's toggle was undone.
        assertTrue(out.contains("craft cancelled\nCRAFTER\nslot 0: STICK x1\nslot 4: STICK x3\ndisabled: 8\n"), out);
        // The allowed craft takes one item from each slot: 2 becomes 1 and 3 becomes 2.
        assertTrue(out.contains("crafted\nCRAFTER\nslot 0: STICK x1\nslot 4: STICK x2\n"), out);
    }

    @Test
    void hopperInRoutesOneMatchingItemIntoTheFirstTemplateSlotWithRoom() throws Exception {
        String out = run(LOCKED + """
                setblock 2 65 0 CHEST
                item 2 65 0 0 IRON_INGOT 5
                item 2 65 0 1 STICK 3
                item 2 65 0 2 STICK 4
                hopper 2 65 0 2 64 0
                item 2 65 0 0 IRON_INGOT 0
                toggle 2 64 0 3
                hopper 2 65 0 2 64 0
                show 2 65 0
                show 2 64 0
                item 2 64 0 0 STICK 64
                hopper 2 65 0 2 64 0
                item 2 64 0 4 STICK 64
                hopper 2 65 0 2 64 0
                show 2 65 0
                show 2 64 0
                """);
        // Both moves print move cancelled, yet one stick went from chest slot 1 (3 to 2) into
        // Crafter slot 0 (1 to 2), and slot 3's toggle is again undone.
        assertTrue(out.contains("move cancelled\nmove cancelled\nCHEST\nslot 1: STICK x2\nslot 2: STICK x4\n"
                + "CRAFTER\nslot 0: STICK x2\nslot 4: STICK x3\ndisabled: 8\n"), out);
        // With slot 0 full, the third move still took a stick from chest slot 1 (2 to 1); with
        // both slots full, the fourth moved nothing.
        assertTrue(out.contains("CHEST\nslot 1: STICK x1\nslot 2: STICK x4\nCRAFTER\nslot 0: STICK x64\nslot 4: STICK x64\n"), out);
    }

    @Test
    void hopperCannotPullFromALockedCrafter() throws Exception {
        String out = run(LOCKED + "setblock 2 63 0 HOPPER\nhopper 2 64 0 2 63 0\nshow 2 63 0\nshow 2 64 0\n");
        assertTrue(out.contains("move cancelled\nHOPPER\nCRAFTER\nslot 0: STICK x1\n"), out);
    }

    @Test
    void breakingForgetsTheLock() throws Exception {
        String out = run(LOCKED + "break 2 64 0\nsetblock 2 64 0 CRAFTER\n/selvatra status\n");
        // A Crafter placed again at the same spot reads as unlocked, and its key is gone from the
        // saved file.
        assertTrue(out.contains("broken\n§eThis Crafter is not locked."), out);
        assertFalse(out.contains(KEY), out);
    }

    @Test
    void locksSurviveReloadAndRestart() throws Exception {
        // Both runs share the folder: the first locks and reloads, and the second starts fresh
        // from the saved file. The pattern checks the order of three enables and two locked
        // reports.
        String out = run(LOCKED + "reload\n/selvatra status\n") + run("setblock 2 64 0 CRAFTER\nop\nlook 2 64 0\n/selvatra status\n");
        assertTrue(out.matches("(?s).*enabled.*enabled.*is locked.*enabled.*is locked.*"), out);
    }

    @Test
    void unreadableMaskCountsAsUnlockedAndLeavesTheFile() throws Exception {
        Files.createDirectories(dir.resolve("plugins/SelvaTra"));
        Files.writeString(dir.resolve("plugins/SelvaTra/locks.properties"), KEY + "=oops\n");
        String out = run("setblock 2 64 0 CRAFTER\nop\nlook 2 64 0\n/selvatra status\n");
        assertTrue(out.contains("This Crafter is not locked."), out);
        // The file rewritten on stop no longer carries the bad entry.
        assertFalse(out.contains(KEY + "="), out);
    }
}
