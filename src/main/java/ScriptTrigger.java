/**
 * Holds a rectangular area with a kind and a value, and forwards events on it to GameData
 * according to the kind. Instances come only from create, which leaves kind at -1, so trigger
 * ignores them until setKindAndValue runs. Kind 0 registers the value with addTrigger, and only
 * for event 0. Kinds 1 to 4 pass the trigger, the event and the value to fireTrigger.
 */
public final class ScriptTrigger {
    public int kind;
    public int value;
    public int x;
    public int y;
    public int width;
    public int height;

    private ScriptTrigger() {
        this.kind = -1;
    }

    public static ScriptTrigger create(int x, int y, int width, int height) {
        ScriptTrigger trigger = new ScriptTrigger();
        trigger.x = x;
        trigger.y = y;
        trigger.width = width;
        trigger.height = height;
        return trigger;
    }

    public static void setKindAndValue(ScriptTrigger trigger, int kind, int value) {
        trigger.kind = kind;
        trigger.value = value;
    }

    public static void trigger(ScriptTrigger trigger, int event) {
        // Kinds outside 0 to 4, including the initial -1, do nothing.
        switch(trigger.kind) {
            case 0:
                if (event == 0) {
                    GameData.addTrigger(trigger.value);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                GameData.fireTrigger(trigger, event, trigger.value);
        }

    }

    public static void setPosition(ScriptTrigger trigger, int x, int y) {
        trigger.x = x;
        trigger.y = y;
    }
}
