/*
 * Defines the int codes for the language, toggle and sound settings, and three parallel arrays
 * that give each character index its conversation-page image, intro-page image and display name.
 */
package com.torrenia.englishdost2.media;

import com.torrenia.englishdost2.R;

public final class CharacterCatalog {
    /**
     * HINDI 0, HINGLISH 1 and KANNADA 2; AppSettings uses HINDI's code as the default script and
     * native language when the preference is missing.
     */
    public static enum Language
    {
        HINDI(0), HINGLISH(1), KANNADA(2);
        private int value;

        private Language(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * ON is 1 and OFF is 2, with no zero code; AppSettings uses ON's code as the default TTS
     * setting.
     */
    public static enum ToggleState
    {
        ON(1), OFF(2);
        private int value;

        private ToggleState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * NOT_SET (0) marks a state not yet read; ON is 1 and OFF is 2, and these numbers are what
     * AppSettings writes under LAYOUT_SOUND.
     */
    public static enum SoundState
    {
        NOT_SET(0), ON(1), OFF(2);
        private int value;

        private SoundState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Indexed by character: index i here, in introImages and in characterNames refers to the same
     * character, so all three arrays must keep their 28 entries in the same order. For example
     * index 1 gives conversationpage_boss, intropage_boss and the name Boss.
     */
    public static int [] conversationImages = new int[] {
            R.drawable.conversationpage_you,
            R.drawable.conversationpage_boss,
            R.drawable.conversationpage_abhishek,
            R.drawable.conversationpage_extram1,
            R.drawable.conversationpage_deepika,
            R.drawable.conversationpage_uncle,
            R.drawable.conversationpage_extram2,
            R.drawable.conversationpage_alia,
            R.drawable.conversationpage_rekha,
            R.drawable.conversationpage_varun,
            R.drawable.conversationpage_extram3,
            R.drawable.conversationpage_dimpleaunty,
            R.drawable.conversationpage_doctor,
            R.drawable.conversationpage_katrina,
            R.drawable.conversationpage_extram4,
            R.drawable.conversationpage_extraf2,
            R.drawable.conversationpage_extram5,
            R.drawable.conversationpage_pooja,
            R.drawable.conversationpage_mother,
            R.drawable.conversationpage_extram1,
            R.drawable.conversationpage_extram2,
            R.drawable.conversationpage_extram3,
            R.drawable.conversationpage_extram4,
            R.drawable.conversationpage_extram5,
            R.drawable.conversationpage_extram1,
            R.drawable.conversationpage_extram2,
            R.drawable.conversationpage_extram3,
            R.drawable.conversationpage_extram4
    };

    /**
     * Same order as conversationImages; several generic images repeat, such as intropage_extram1
     * at indexes 3, 19 and 24.
     */
    public static int [] introImages = new int[] {
            R.drawable.intropage_user,
            R.drawable.intropage_boss,
            R.drawable.intropage_abhishek,
            R.drawable.intropage_extram1,
            R.drawable.intropage_deepika,
            R.drawable.intropage_uncle,
            R.drawable.intropage_extram2,
            R.drawable.intropage_alia,
            R.drawable.intropage_rekha,
            R.drawable.intropage_varun,
            R.drawable.intropage_extram3,
            R.drawable.intropage_dimple_aunty,
            R.drawable.intropage_doctor,
            R.drawable.intropage_katrina,
            R.drawable.intropage_extram4,
            R.drawable.intropage_extraf2,
            R.drawable.intropage_extram5,
            R.drawable.intropage_pooja,
            R.drawable.intropage_mother,
            R.drawable.intropage_extram1,
            R.drawable.intropage_extram2,
            R.drawable.intropage_extram3,
            R.drawable.intropage_extram4,
            R.drawable.intropage_extram5,
            R.drawable.intropage_extram1,
            R.drawable.intropage_extram2,
            R.drawable.intropage_extram3,
            R.drawable.intropage_extram4
    };

    /**
     * Index 0 is the user; repeated images carry different names, so extram1 shows Customer at
     * index 3, Office manager at 19 and Sales Rep at 24.
     */
    public static String [] characterNames = new String[] {
            "User","Boss","Abhishek","Customer","Deepika","Uncle","Customer","Alia","Rekha","Varun","Passenger","Dimple Aunty","Doctor","Katrina",
            "Bike sales man","Customer","Akshay","Pooja","Mother","Office manager","Security Manager","Pedestrian","Bank Teller","Customer care","Sales Rep",
            "Interviewer","Sunny","Siddharth"
    };
}
