/*
 * Checks that the back key finishes MainActivity only when the engine's side says it did not
 * handle the key. An answer with handled true keeps the activity running. handled false, no
 * answer, or a non-boolean handled lets Android's default back action finish it.
 */
package app.channel;

import static example.EngineConsole.key;
import static example.EngineConsole.launch;
import static org.junit.Assert.*;

import by.aprelteam.store.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyEventsTest {
    /**
     * Launches a fresh activity on each call, so the cases inside one test share no state.
     */
    private boolean finishedAfterBack(String engineAnswer) throws Exception {
        MainActivity activity = launch();
        // A null engineAnswer sends a JSON null rather than an object, which covers the
        // missing-answer case.
        key(activity, "KEYCODE_BACK", engineAnswer == null ? null : new JSONObject(engineAnswer));
        return activity.isFinishing();
    }

    @Test
    public void onlyAKeyTheEngineDidNotHandleGoesOnToAndroid() throws Exception {
        assertFalse(finishedAfterBack("{\"handled\": true}"));
        assertTrue(finishedAfterBack("{\"handled\": false}"));
    }

    @Test
    public void aMissingOrMalformedAnswerCountsAsNotHandled() throws Exception {
        assertTrue(finishedAfterBack(null));
        assertTrue(finishedAfterBack("{\"handled\": \"maybe\"}"));
    }
}
