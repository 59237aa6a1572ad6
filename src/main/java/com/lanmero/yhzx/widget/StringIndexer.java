package com.lanmero.yhzx.widget;

import android.widget.SectionIndexer;

import java.util.List;

/**
 * Sections of a list whose row i starts with letters.get(i), the rows being in alphabet order.
 * Section n is alphabet.charAt(n).
 */
public class StringIndexer implements SectionIndexer {

    private List<String> mLetters;
    private String mAlphabet;

    public StringIndexer(List<String> letters, String alphabet) {
        mLetters = letters;
        mAlphabet = alphabet;
    }

    @Override
    public Object[] getSections() {
        String[] sections = new String[mAlphabet.length()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = String.valueOf(mAlphabet.charAt(i));
        }
        return sections;
    }

    /** The first row in section or a later one; the row count when there is none. */
    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < mLetters.size(); i++) {
            if (getSectionForPosition(i) >= section) {
                return i;
            }
        }
        return mLetters.size();
    }

    @Override
    public int getSectionForPosition(int position) {
        return mAlphabet.indexOf(mLetters.get(position));
    }
}
