/*
 * Offers text helpers for drawing and storage. Width helpers measure text with a fresh Paint, and
 * splitStringByWidth uses them to wrap text greedily at spaces and line breaks. escapeString
 * encodes HTML-special characters and then blanks control characters. encodeEmail and decodeEmail
 * apply and undo a fixed letter shift on the part before the first '@', and both rely on
 * findCharAlphabetIndex.
 */
package com.sc.pianosight.render.helper;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class TextUtils {

    /**
     * Only lowercase a-z; any other character is not found and passes through the email shift
     * unchanged.
     */
    private static char[] ALPHABET_CHARACTERS = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};

    public static int getTextWidth(String text, float textSize) {
        return getTextWidth(text, Typeface.DEFAULT, textSize);
    }

    /**
     * getTextBounds gives the tight pixel bounds of the drawn glyphs, so leading and trailing
     * spaces and side bearings are not counted as they would be by measureText.
     */
    public static int getTextWidth(String text, Typeface typeface, float textSize) {
        Paint textPaint = new Paint();
        Rect bounds = new Rect();

        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    public static String removeControlCharacters(String text) {
        if (text == null) return text;

        // \p{C} covers control, format, private-use, surrogate and unassigned code points, so
        // newlines and tabs also become spaces.
        return text.replaceAll("[\\p{C}]", " ");
    }

    /**
     * Returns null unchanged.
     */
    public static String escapeString(String input) {
        if (input == null) {
            return input;
        }

        // & is replaced first so that the ampersands of the entities added afterwards are not
        // escaped a second time. NUL characters are removed before the control-character pass, so
        // they disappear instead of turning into spaces.
        return removeControlCharacters(input.replaceAll("&", "&amp;")
                .replaceAll("\"", "&quot;")
                .replaceAll("'", "&#x27;")
                .replaceAll(">", "&gt;")
                .replaceAll("<", "&lt;")
                .replaceAll("\0", ""));
    }

    /**
     * The string must contain '@', or substring(0, -1) throws. Only the part before the first '@'
     * changes, and everything after it is copied unchanged.
     */
    public static String encodeEmail(String email) {
        int idx = email.indexOf("@");
        StringBuilder sb = new StringBuilder("");
        String str0 = email.substring(0, idx);

        for(int i = 0; i < idx; i++) {
            char c = str0.charAt(i);
            if(c == ' ' || Character.isDigit(c)){
                sb.append(c);
            }
            else{
                // Positions 0, 3, 6 and so on shift lowercase letters forward by 4 and positions
                // 1, 4, 7 and so on by 2, wrapping past 'z'; other positions stay as they are. For
                // example, "abc@x" becomes "edc@x", and 'y' at position 0 becomes 'c'.
                if(i%3 == 0){
                    int charPosition = findCharAlphabetIndex(c);//get the char's index cordinate
                    //get the followed char
                    if(charPosition != -1){
                        c = ALPHABET_CHARACTERS[(charPosition + 4)%ALPHABET_CHARACTERS.length];
                    }
                }
                else if(i%3 == 1){
                    int charPosition = findCharAlphabetIndex(c);//get the char's index cordinate
                    //get the followed char
                    if(charPosition != -1){
                        c = ALPHABET_CHARACTERS[(charPosition + 2)%ALPHABET_CHARACTERS.length];
                    }
                }
                sb.append(c);
            }
        }
        return sb.append("@").append(email.substring(idx+1)).toString();
    }

    /**
     * Reverses encodeEmail with the same position rule, subtracting 4 or 2 and adding 26 when the
     * result goes below zero. For example, 'c' at position 0 gives 2-4=-2, which becomes 24, 'y'.
     */
    public static String decodeEmail(String email) {
        int idx = email.indexOf("@");
        StringBuilder sb = new StringBuilder("");
        String str0 = email.substring(0, idx);

        for(int i = 0; i < idx; i++) {
            char c = str0.charAt(i);
            if(c == ' ' || Character.isDigit(c)){
                sb.append(c);
            }
            else{
                if(i%3 == 0){
                    int charPosition = findCharAlphabetIndex(c);//get the char's index cordinate
                    //get the preceding char
                    if(charPosition != -1){
                        charPosition = charPosition - 4;
                        if(charPosition < 0){
                            charPosition = charPosition + ALPHABET_CHARACTERS.length;
                        }
                        c = ALPHABET_CHARACTERS[charPosition];
                    }
                }
                else if(i%3 == 1){
                    int charPosition = findCharAlphabetIndex(c);//get the char's index cordinate
                    //get the preceding char
                    if(charPosition != -1){
                        charPosition = charPosition - 2;
                        if(charPosition < 0){
                            charPosition = charPosition + ALPHABET_CHARACTERS.length;
                        }
                        c = ALPHABET_CHARACTERS[charPosition];
                    }
                }
                sb.append(c);
            }
        }
        return sb.append("@").append(email.substring(idx+1)).toString();
    }
    /**
     * Linear search of the 26 letters; returns -1 for uppercase, punctuation and other characters.
     */
    private static int findCharAlphabetIndex(char ch){
        for(int i = 0; i < ALPHABET_CHARACTERS.length; i++){
            if(ALPHABET_CHARACTERS[i] == ch){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns at least one entry for any non-null input.
     */
    public static List<String> splitStringByWidth(String text, float maxWidth, Typeface typeface, float textSize) {
        List<String> strings = new ArrayList<String>();
        // Fast path: text that fits and has no line break is returned as one entry without
        // splitting.
        if (getTextWidth(text, typeface, textSize) <= maxWidth && !text.contains("\n")) {
            strings.add(text);
        }
        else {
            // split drops trailing empty strings, so trailing newlines add no blank entries, while
            // blank lines between text are kept.
            String[] lines = text.split("\n");
            for (int i = 0; i < lines.length; i++) {
                // each line is wrapped on its own, word by word
                String[] words = lines[i].split(" ");
                String currentString = "";
                for (int j = 0; j < words.length; j++) {
                    String temp;
                    if (currentString.length() == 0) {
                        temp = words[j];
                    }
                    else {
                        temp = currentString + " " + words[j];
                    }

                    // Greedy packing: the word joins the current line while the joined text still
                    // fits maxWidth.
                    if (getTextWidth(temp, typeface, textSize) <= maxWidth) {
                        currentString = temp;
                    }
                    else if (currentString.length() > 0) {
                        strings.add(currentString);
                        currentString = words[j];
                    }
                    else {
                        // A single word wider than maxWidth is emitted alone and never broken, so
                        // an entry can exceed maxWidth.
                        strings.add(words[j]);
                        currentString = "";
                    }
                }
                // Flushes the last partial line, and adds an empty entry for a blank source line
                // so the blank line is kept in the output.
                if (currentString.length() > 0 || lines[i].length() == 0) {
                    strings.add(currentString);
                }
            }
        }

        return strings;
    }
}
