package com.welvoza.iiyh.puzzle;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvoza.iiyh.taiwan.R;

import java.util.Locale;
import java.util.Random;

/**
 * One round of a Scrabble-style word game: a rack of 7 random tiles is dealt, the player types
 * a word made from those tiles and gets its score. After one accepted word the round is over.
 */
public class ScrabbleActivity extends AppCompatActivity {

    public static final int RACK_SIZE = 7;
    public static final int BINGO_BONUS = 50;

    /** Standard English tile values, indexed by letter - 'A'. */
    static final int[] VALUES = {
            1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 5, 1, 3,
            1, 1, 3, 10, 1, 1, 1, 1, 4, 4, 8, 4, 10
    };

    /** Standard English tile counts without blanks (98 tiles), indexed by letter - 'A'. */
    static final int[] COUNTS = {
            9, 2, 2, 4, 12, 2, 3, 2, 9, 1, 1, 4, 2,
            6, 8, 2, 1, 6, 4, 6, 4, 2, 2, 1, 2, 1
    };

    String rack;

    private TextView rackText, scoreText;
    private EditText wordInput;
    private Button scoreButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scrabble);
        getSupportActionBar().setTitle("Word Game");

        rackText = (TextView) findViewById(R.id.rack_text);
        wordInput = (EditText) findViewById(R.id.word_input);
        scoreButton = (Button) findViewById(R.id.score_button);
        scoreText = (TextView) findViewById(R.id.score_text);

        rack = dealRack(new Random());
        rackText.setText("Your tiles: " + describeRack(rack));

        scoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitWord(wordInput.getText().toString());
            }
        });
    }

    private void submitWord(String input) {
        String word = input.trim().toUpperCase(Locale.US);
        String message;
        if (word.length() == 0) {
            message = "Please type a word";
        } else if (!isLettersOnly(word)) {
            message = "Use letters only";
        } else {
            String missing = missingLetter(word, rack);
            if (missing != null) {
                message = "Not on your rack: " + missing;
            } else {
                int points = score(word);
                message = word + " scores " + points + " points";
                if (word.length() == RACK_SIZE) {
                    message += " (including " + BINGO_BONUS + " bonus for using all tiles)";
                }
                scoreButton.setEnabled(false);
            }
        }
        scoreText.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Draws RACK_SIZE tiles without replacement from the 98-tile bag. */
    static String dealRack(Random random) {
        StringBuilder bag = new StringBuilder();
        for (int i = 0; i < COUNTS.length; i++) {
            for (int j = 0; j < COUNTS[i]; j++) {
                bag.append((char) ('A' + i));
            }
        }
        StringBuilder drawn = new StringBuilder();
        for (int i = 0; i < RACK_SIZE; i++) {
            int pick = random.nextInt(bag.length());
            drawn.append(bag.charAt(pick));
            bag.deleteCharAt(pick);
        }
        return drawn.toString();
    }

    /** Formats a rack as e.g. "A1 E1 Q10". */
    static String describeRack(String rack) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rack.length(); i++) {
            char c = rack.charAt(i);
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(c).append(VALUES[c - 'A']);
        }
        return sb.toString();
    }

    /** True when the word is non-empty and made of letters A-Z only (either case). */
    static boolean isLettersOnly(String word) {
        if (word == null || word.length() == 0) {
            return false;
        }
        for (int i = 0; i < word.length(); i++) {
            char c = Character.toUpperCase(word.charAt(i));
            if (c < 'A' || c > 'Z') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first letter of the word (upper case) that the rack does not hold, or holds
     * fewer times than the word uses it; null when the rack covers the whole word.
     * Expects a letters-only word.
     */
    static String missingLetter(String word, String rack) {
        int[] available = new int[26];
        String upperRack = rack.toUpperCase(Locale.US);
        for (int i = 0; i < upperRack.length(); i++) {
            available[upperRack.charAt(i) - 'A']++;
        }
        String upperWord = word.toUpperCase(Locale.US);
        for (int i = 0; i < upperWord.length(); i++) {
            int index = upperWord.charAt(i) - 'A';
            available[index]--;
            if (available[index] < 0) {
                return String.valueOf(upperWord.charAt(i));
            }
        }
        return null;
    }

    /** Sum of tile values, plus the bingo bonus when all 7 tiles are used. Expects letters only. */
    static int score(String word) {
        String upper = word.toUpperCase(Locale.US);
        int total = 0;
        for (int i = 0; i < upper.length(); i++) {
            total += VALUES[upper.charAt(i) - 'A'];
        }
        if (upper.length() == RACK_SIZE) {
            total += BINGO_BONUS;
        }
        return total;
    }
}
