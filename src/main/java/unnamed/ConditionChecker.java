/*
 * Evaluates script conditions. check finds the first operator character, reads the name on its
 * left through valueOf and the number on its right, then compares them. valueOf maps names to live
 * state in GameScene, DisplayLock and GameData.
 */
package unnamed;

/**
 * Tests the condition of a script "if": a value, an operator and a number, such as gold>99,
 * item0=0, member1=1, flag3!0 or choice=1.
 */
public final class ConditionChecker {
    private UiCanvas engine;

    public ConditionChecker(UiCanvas engine) {
        this.engine = engine;
    }

    public boolean check(String condition) {
        int at = 0;
        // Only the first operator character counts, and the number starts right after it, so
        // "gold>99" compares gold with 99.
        while ("=><!".indexOf(condition.charAt(at)) < 0) {
            at++;
        }

        int value = this.valueOf(condition.substring(0, at).trim());
        int number = Integer.parseInt(condition.substring(at + 1).trim());
        switch (condition.charAt(at)) {
        case '>':
            return value > number;
        case '<':
            return value < number;
        case '!':
            return value != number;
        default:
            // '=' lands here and tests equality.
            return value == number;
        }
    }

    private int valueOf(String name) {
        GameScene scene = this.engine.gameScene;
        if (name.equals("gold")) {
            return scene.gold;
        }

        if (name.equals("choice")) {
            return scene.messageBox.choice;
        }

        if (name.startsWith("item")) {
            ItemData item = DisplayLock.getItem(Integer.parseInt(name.substring(4)));
            return item == null ? 0 : item.count;
        }

        if (name.startsWith("member")) {
            // member<N> is 1 when some party member has character id N, and 0 otherwise.
            int id = Integer.parseInt(name.substring(6));
            for (int i = 0; i < scene.party.size(); i++) {
                if (((CharacterData) scene.party.elementAt(i)).id == id) {
                    return 1;
                }
            }

            return 0;
        }

        // flag<N>: a "setvar" flag, 1 once paid
        return GameData.varFlags[Integer.parseInt(name.substring(4))];
    }
}
