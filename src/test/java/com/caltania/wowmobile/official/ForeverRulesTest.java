/*
 * Checks the rules a Forever session rests on, with no launcher running, by writing launcher log
 * lines into a temporary prefix and feeding plain millisecond times to the code under test.
 * ForeverProgress.Reader turns the logs into a ForeverProgress snapshot. ForeverAccountChoice
 * decides from that snapshot when an account is offered, accepted and remembered.
 * ForeverLaunchRequest uses the snapshot to gate, send and retry the automatic Play. A single
 * reader is polled again after each append, and every assertion reads the state it returns, so the
 * order of appends within a test matters.
 */
package com.caltania.wowmobile.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/** The progress, account and automatic-Play rules a Forever session rests on. */
public class ForeverRulesTest {
    /**
     * One selection line naming account WoW2 in region EU with entity AB12; the tests expect it to
     * become the label "WoW2 (EU)" and change its entity's case to test the hash.
     */
    private static final String SELECTION = "[GameController] New selection for product group WoW: "
            + "account=GameAccount(WoW:wowf region=EU entity=2:1:AB12 name=WoW2)";

    /**
     * Each test gets a fresh folder as its prefix, so logs and remembered account choices never
     * carry over between tests.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Appends the lines to the named log under the prefix's launcher log folder and returns that
     * file. With CREATE and APPEND, a second call with the same name extends the log. The trailing
     * newline makes the next append start on its own line.
     */
    private File log(File prefix, String name, String... lines) throws IOException {
        File logs = new File(prefix, "drive_c/users/xuser/AppData/Local/Battle.net/Logs");
        // The result is ignored because the folder already exists on every call after the first.
        logs.mkdirs();
        File log = new File(logs, name);
        Files.write(log.toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return log;
    }

    /** Signed in, main window shown, a WoW account selected and the game up to date. */
    private ForeverProgress accountSelected(File prefix) throws IOException {
        // The server-mode log holds sign-in, the main window, SELECTION and a complete, playable
        // install, so one poll yields a progress whose account is ready.
        log(prefix, "battle.net-1.log", "IPC shared memory. name=x mode=server",
                "Logged into Battle.net successfully.", "[Frontend] Attempting to show main window.", SELECTION,
                "InstallState (wowf): currentOperation=UpToDate currentStage=Complete playable=1 progress=1");
        return new ForeverProgress.Reader(prefix, 0).poll(0, 0);
    }

    /** Only the server log counts; sign-in, selection, install, failure and logout change the state. */
    @Test
    public void progressFollowsTheLauncherLog() throws Exception {
        File prefix = temp.newFolder();
        // Only the client-mode log reports a successful sign-in, and the assertions below show it
        // is ignored.
        log(prefix, "battle.net-2.log", "IPC shared memory. name=x mode=client", "Logged into Battle.net successfully.");
        // The UAuth line with state=Login is what sets loginForm on the server log.
        File main = log(prefix, "battle.net-1.log", "IPC shared memory. name=x mode=server",
                "UAuth: finished loading. statusCode=200 state=Login");
        ForeverProgress.Reader reader = new ForeverProgress.Reader(prefix, 0);
        // The first poll sees the sign-in form but no sign-in, because the sign-in line sits only
        // in the client log.
        ForeverProgress progress = reader.poll(1000, 0);
        assertTrue(progress.loginForm);
        assertFalse(progress.signedIn);

        // Appending to the server log adds sign-in, the main window, the selection and a half-done
        // download. Progress 0.5 with playable=0 keeps ready() and canRequest false.
        log(prefix, main.getName(), "Logged into Battle.net successfully.",
                "[Frontend] Attempting to show main window.", SELECTION,
                "InstallState (wowf): currentOperation=Install currentStage=Downloading playable=0 progress=0.5");
        progress = reader.poll(2000, 0);
        assertTrue(progress.signedIn && !progress.loginForm && progress.mainWindowReady);
        assertEquals("WoW2 (EU)", progress.selectedAccountLabel());
        assertEquals(64, progress.selectedAccountHash().length());
        assertEquals(0.5, progress.progress, 0);
        assertFalse(progress.ready());
        assertFalse(ForeverLaunchRequest.canRequest(progress));

        // The same entity in other letter case is the same account.
        String hash = progress.selectedAccountHash();
        // The same account with its entity in lower case must keep the hash. The install line now
        // reports complete and playable, which makes the account ready.
        log(prefix, main.getName(), SELECTION.replace("AB12", "ab12"),
                "InstallState (wowf): currentOperation=UpToDate currentStage=Complete playable=1 progress=1");
        progress = reader.poll(3000, 0);
        assertEquals(hash, progress.selectedAccountHash());
        assertTrue(progress.ready() && ForeverLaunchRequest.canRequest(progress));

        // A later agent error sets failed with its code. It clears ready() even though the install
        // line before it said complete.
        log(prefix, main.getName(), "An agent error occurred: wowf, code=2600 while updating");
        progress = reader.poll(4000, 0);
        assertTrue(progress.failed);
        assertEquals("2600", progress.errorCode);
        assertFalse(progress.ready());

        // Logout clears both the sign-in and the main window, and selectedAccountHash falls back
        // to an empty string.
        log(prefix, main.getName(), "[BNLogin] Logout requested");
        progress = reader.poll(5000, 0);
        assertFalse(progress.signedIn || progress.mainWindowReady);
        assertEquals("", progress.selectedAccountHash());
    }

    /** A missing sign-in page counts as stalled 15 s after it was first seen, until a page loads. */
    @Test
    public void signInPageStallsAfterFifteenSeconds() throws Exception {
        File prefix = temp.newFolder();
        // The empty login URL is first seen at the poll made at 10 000 ms, with the launcher
        // started at 5 000 ms.
        File main = log(prefix, "battle.net-1.log", "IPC shared memory. name=x mode=server",
                "UAuth: tassadar Login URL is empty!");
        ForeverProgress.Reader reader = new ForeverProgress.Reader(prefix, 0);
        ForeverProgress progress = reader.poll(10_000, 5_000);
        // Seen at 10 000, the page stalls 15 000 ms later: at 24 999 it is not yet stalled, and at
        // 25 000 it is.
        assertFalse(progress.loginPageStalled(24_999, 5_000));
        assertTrue(progress.loginPageStalled(25_000, 5_000));
        // A reloaded launcher (a later start time) is not blamed for the old page.
        assertFalse(progress.loginPageStalled(40_000, 20_000));
        log(prefix, main.getName(), "UAuth: begin loading: page");
        // Once a page begins loading, no later time counts as stalled.
        progress = reader.poll(30_000, 5_000);
        assertFalse(progress.loginPageStalled(60_000, 5_000));
    }

    /** An account is offered after 3 s unchanged, accepted only as offered, and remembered for PLAY. */
    @Test
    public void accountChoice() throws Exception {
        File prefix = temp.newFolder();
        ForeverProgress progress = accountSelected(prefix);
        String hash = progress.selectedAccountHash();
        // The choice keeps its remembered account under the prefix, so a second instance on the
        // same prefix reads what the first stored.
        ForeverAccountChoice choice = new ForeverAccountChoice(prefix, ForeverAccountAction.PLAY);
        choice.observe(progress, 1000);
        // Observed at 1 000, the account has been unchanged for 2 999 ms at 3 999, one short of
        // the 3 000 ms needed for an offer.
        assertEquals("", choice.offer(3999));
        assertEquals(hash, choice.offer(4000));
        assertEquals("WoW2 (EU)", choice.label());
        // Acceptance compares the exact offered hash, so the same hash in upper case is refused.
        assertFalse(choice.accepts(hash.toUpperCase(), 4000));
        assertTrue(choice.accepts(hash, 4000));

        // Storing the manual Play lets the next instance on this prefix recognise the account
        // without offering it again, even 10 000 ms after observing.
        choice.rememberManualPlay(hash);
        ForeverAccountChoice next = new ForeverAccountChoice(prefix, ForeverAccountAction.PLAY);
        assertTrue(next.matches(hash));
        next.observe(progress, 0);
        assertEquals("", next.offer(10_000));
        // Switching the WoW account forgets the remembered one.
        assertFalse(new ForeverAccountChoice(prefix, ForeverAccountAction.SWITCH_WOW_ACCOUNT).confirmed());
        assertFalse(new ForeverAccountChoice(prefix, ForeverAccountAction.PLAY).confirmed());
    }

    /**
     * Automatic Play goes out once the account is ready; after a failed first request the next
     * waits 90 s, and three failures give up. Manual modes never send it.
     */
    @Test
    public void automaticPlay() throws Exception {
        File prefix = temp.newFolder();
        ForeverProgress progress = accountSelected(prefix);
        ForeverLaunchRequest request = new ForeverLaunchRequest(true);
        // Even with a complete install, nothing is ready until setAccountReady(true) is called.
        assertFalse(request.readyForDispatch(progress, 1000));
        request.setAccountReady(true);
        ForeverLaunchRequest.Dispatch failing = () -> {
            throw new IOException("launcher busy");
        };
        // The first failure at 1 000 blocks the next attempt until 11 000 (10 999 is still
        // blocked).
        assertThrows(IOException.class, () -> request.dispatch(progress, false, 1000, failing));
        assertFalse(request.readyForDispatch(progress, 10_999));
        assertTrue(request.readyForDispatch(progress, 11_000));
        assertThrows(IOException.class, () -> request.dispatch(progress, false, 11_000, failing));
        assertFalse(request.dispatchFailed());
        // After the second failure at 11 000, the wait is longer: 91 000 is still blocked.
        assertFalse(request.readyForDispatch(progress, 91_000));
        // dispatch is called here directly at 21 000 to record a third failure, after which
        // dispatchFailed holds and no later time is ready.
        assertThrows(IOException.class, () -> request.dispatch(progress, false, 21_000, failing));
        assertTrue(request.dispatchFailed());
        assertFalse(request.readyForDispatch(progress, 500_000));

        ForeverLaunchRequest sent = new ForeverLaunchRequest(true);
        sent.setAccountReady(true);
        // A successful send at 1 000 awaits the game until 60 999 and counts as unanswered from 61
        // 000. It is not sent again even at 200 000.
        assertTrue(sent.dispatch(progress, false, 1000, () -> true));
        assertTrue(sent.awaitingGame(60_999));
        assertTrue(sent.unanswered(61_000));
        assertFalse(sent.readyForDispatch(progress, 200_000));

        // The SIGN_OUT action turns automatic Play off, so an account that is ready still never
        // dispatches.
        ForeverLaunchRequest manual = new ForeverLaunchRequest(ForeverAccountAction.parse("SIGN_OUT").automaticPlay());
        manual.setAccountReady(true);
        assertFalse(manual.readyForDispatch(progress, 1000));
    }

    /** Generated add-on text replaces the whole file, in folders it creates. */
    @Test
    public void generatedTextReplacesTheFile() throws Exception {
        File display = new File(temp.getRoot(), "Interface/AddOns/WoWImito/Display.lua");
        // The shorter second write must replace the whole file rather than leave the tail of the
        // first.
        ForeverGeneratedText.write(display, "WoWImito.Display = {}\nWoWImito.Display.a = 1\n");
        ForeverGeneratedText.write(display, "WoWImito.Display = {}\n");
        assertEquals("WoWImito.Display = {}\n", new String(Files.readAllBytes(display.toPath()), StandardCharsets.UTF_8));
        // Only one entry remains in the folder, so writing leaves no side file next to the target.
        assertEquals(1, display.getParentFile().list().length);
    }
}
