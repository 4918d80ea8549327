import javax.microedition.midlet.MIDlet;

// The MIDlet: reads the descriptor, runs the licence check when the descriptor enables it, starts
// the game's canvas and loop, and runs the loader threads that GameData.startThread starts.
public final class GameMIDletFAMGUY extends MIDlet implements Runnable {
    private boolean started;

    protected void startApp() {
        if (started) {
            GameData.startGame();
            return;
        }
        GameData.midlet = this;
        GameData.loadConfig(true);
        if (GameData.flags[1]) {
            String version = GameData.flags[2] ? "128" : getProperty("MIDlet-Version", "1.0.0");
            if (new LicenseCanvas(GameData.mrcServer, GameData.gameId, GameData.carrierId, GameData.carrierDeviceId, version, this).validate() != 0) {
                return;
            }
        }
        started = true;
        GameLoop canvas = GameData.createGameLoop();
        GameData.display.setCurrent(canvas);
        GameData.startGame();
    }

    protected void pauseApp() {
        GameData.pauseGame(true);
    }

    protected void destroyApp(boolean unconditional) {
        GameData.pauseGame(true);
    }

    // The descriptor's value for key, or def when the key is absent.
    public String getProperty(String key, String def) {
        String value = getAppProperty(key);
        return value == null ? def : value;
    }

    public String getSetting(String key, String def) {
        return getProperty(key, def);
    }

    // Thread 0 loads the shared assets, thread 4 the stage in GameData.level (in the story it is
    // also where Continue starts), thread 5 has no
    // work of its own. Each clears its slot when done, which the frame loop waits for.
    public void run() {
        int index = GameData.currentThread;
        if (index == 0) {
            GameData.loadAssets();
            GameData.loadSprites();
            GameData.loadCounters();
        } else if (index == 4) {
            if (GameData.phase == 0) {
                GameData.clearCounter = GameData.level;
            }
            GameData.releaseAssets();
            GameData.setStage(GameData.level);
            while (!GameData.isStageReady()) {
                GameData.advanceStage();
            }
        }
        GameData.threads[index] = null;
    }
}
