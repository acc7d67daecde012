/*
 * Tests ScrabbleActivity's dealt rack and its one-word scoring through the real views, and then
 * calls the static rack and score helpers directly.
 */
package com.welvoza.iiyh.puzzle;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvoza.iiyh.taiwan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScrabbleActivityTest {

    @Test
    public void dealsRackAndScoresOneWord() {
        ScrabbleActivity game = Robolectric.setupActivity(ScrabbleActivity.class);
        String shown = ((TextView) game.findViewById(R.id.rack_text)).getText().toString();
        // The rack shows as seven letter+points pairs, for example "Q10", separated by spaces.
        assertTrue(shown, shown.matches("Your tiles: ([A-Z]\\d+ ){6}[A-Z]\\d+"));
        assertEquals(shown.replaceAll("Your tiles: |\\d| ", ""), game.rack);
        // Replacing the rack field gives the later clicks a known set of letters.
        game.rack = "QUIZCAT";
        EditText word = (EditText) game.findViewById(R.id.word_input);
        Button score = (Button) game.findViewById(R.id.score_button);
        TextView result = (TextView) game.findViewById(R.id.score_text);
        word.setText("cab");
        score.performClick();
        // A word using a letter missing from the rack is refused, and the button stays usable.
        assertEquals("Not on your rack: B", result.getText().toString());
        assertTrue(score.isEnabled());
        word.setText(" quiz ");
        score.performClick();
        // Surrounding spaces are trimmed and the word is upper-cased: Q10 + U1 + I1 + Z10 = 22.
        // After one scored word the button is disabled.
        assertEquals("QUIZ scores 22 points", ShadowToast.getTextOfLatestToast());
        assertFalse(score.isEnabled());
    }

    @Test
    public void rackAndScoreRules() {
        assertEquals("Q", ScrabbleActivity.missingLetter("QI", "ABCDEFI"));
        // Duplicates count: ABA needs two A's and the rack has one.
        assertEquals("A", ScrabbleActivity.missingLetter("ABA", "ABCDEFG"));
        // Lower-case input is matched against the upper-case rack.
        assertNull(ScrabbleActivity.missingLetter("faced", "ABCDEFG"));
        assertEquals(38, ScrabbleActivity.score("ABCDEFGHIJKLM"));
        assertEquals(49, ScrabbleActivity.score("NOPQRSTUVWXYZ"));
        // The seven one-point letters of "retains" earn a 50 bonus, while the thirteen-letter
        // words above get none.
        assertEquals(7 + 50, ScrabbleActivity.score("retains"));
    }
}
