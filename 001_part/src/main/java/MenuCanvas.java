import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas implements BasicScreen {
    private static final String MENU_RESOURCE = new String("m");

    private static int[]            borderStyles = null;
    // per item: id, next screen, action flags, option count, first option, param count, first param, state
    private static int[][]          items;
    private static String[]         optionLabels;
    private static int[]            intParams = null;
    private static int              itemCount;
    private static int              nextScreenId;
    private static int              targetScreen;
    private static int              currentMenuType;
    private static DataInputStream  menuData = null;
    private static boolean          buildPending = false;
    private static boolean          actionPending = false;
    private static boolean          backPending = false;
    private static int              navDirection;
    private static int              optionStep;
    private static GameDisplay      screenInfo;
    private static Command[]        commands;
    private static boolean          stateChangePending;
    private static int              nextState;
    private static String[]         characterMap = new String[10];
    private StringBuffer            textBuffer;
    private int                     lastKeyPressed = -1;
    private int                     keyPressIndex;
    private int                     keyLetterTimer;
    private boolean                 cursorBlink = true;
    private int                     stringIndex;
    private int                     inputEditMode;
    private Command                 deleteCommand;

    public MenuCanvas(GameDisplay display) {
        try {
            screenInfo = display;
            menuData = new DataInputStream(this.getClass().getResourceAsStream(MENU_RESOURCE));
            borderStyles = new int[9];

            int screenCount = readValue(2);
            readValue(-screenCount * 2);

            for (int index = 0; index < 9; ++index) {
                borderStyles[index] = readValue(4);
            }

            readValue(-readValue(3));
            int index = 0;

            do {
                StringBuffer letters;
                int length = readValue(2);

                for (letters = new StringBuffer(); length > 0; --length) {
                    letters.append((char)readValue(2));
                }

                characterMap[index] = letters.toString();
            } while (++index < 10);

            menuData.close();
            menuData = null;
            GameState.screenSelections = new int[screenCount];
            loadScreen(1);
        } catch (Exception e) {}

    }

    public int[] getBorderStyles() {
        return borderStyles;
    }

    public void showDialog(int type, int param, Command[] newCommands) {
        currentMenuType = type;
        itemCount = param;
        GameState.selection = 0;
        if (currentMenuType == 3) {
            deleteCommand = new Command(ResourceLoader.getText(134), Command.CANCEL, 1);
            inputEditMode = param;
            stringIndex = 0;
            String stored = GameState.getString(0);
            textBuffer = new StringBuffer();
            if (stored != null) {
                textBuffer.append(stored);
            }

            DialogManager.setText(textBuffer.toString() + "_");
        }

        commands = newCommands;
        if (newCommands != null) {
            this.showCommands();
        }

    }

    public void loadScreen(int screen) {
        if (screen == 16) {
            this.runActions(2);
            return;
        }

        if (menuData != null) {
            try {
                menuData.close();
            } catch (Exception e) {}
        }

        menuData = new DataInputStream(this.getClass().getResourceAsStream(MENU_RESOURCE));
        readValue(-(2 * screen - 1));
        readValue(-readValue(3));
        currentMenuType = readValue(2);
        if (currentMenuType == 7) {
            // redirect: pick the target screen by a stored value
            readValue(2);
            readValue(-GameState.getIntValue(readValue(2)));
            this.loadScreen(readValue(2));
        } else {
            nextScreenId = readValue(2);
            targetScreen = readValue(2);
            switch(currentMenuType) {
            case 4:
                nextState = 1;
                break;
            case 5:
                nextState = 2;
                break;
            case 6:
                nextState = 3;
                break;
            default:
                nextState = 0;
                buildPending = true;
            }

            if (GameState.getNextState() != nextState) {
                stateChangePending = true;
            }

            GameState.setState(screen);
        }

        if (commands != null) {
            for(int i = 0; i < commands.length; ++i) {
                if (commands[i] != null) {
                    screenInfo.removeSoftKey(commands[i]);
                }
            }
        }

        if (deleteCommand != null) {
            screenInfo.removeSoftKey(deleteCommand);
        }

        commands = null;
        deleteCommand = null;

    }

    private void buildScreen() {
        int style = readValue(2);
        int titleId = readValue(3);
        items = new int[1][8];
        if (currentMenuType == 2) {
            DialogManager.openDialog(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40, 255, style, new int[]{-1, -1, -1});
            DialogManager.setText(ResourceLoader.getText(titleId));
            try {
                menuData.close();
            } catch (Exception e) {}

            menuData = null;
        } else {
            Image image = ResourceLoader.loadImage(readValue(4));
            if (readValue(1) != 0) {
                titleId = -2;
            }

            int commandCount = readValue(2);
            commands = new Command[commandCount];

            for(int i = 0; i < commandCount; ++i) {
                commands[i] = new Command(ResourceLoader.getText(readValue(3)), readValue(2), 1);
            }

            if (currentMenuType == 0) {
                itemCount = 0;
                if (GameState.getState() == 14) {
                    String[] languages = ResourceLoader.loadLanguages();
                    DialogManager.openList(languages.length, image, titleId, style, 0, 0, -1, -1, null);
                    items = new int[languages.length][8];

                    for(int i = 0; i < languages.length; ++i) {
                        DialogManager.setItem(i, null, languages[i], 0);
                        ++itemCount;
                    }

                    GameState.screenSelections[13] = GameState.getIntValue(2);
                    DialogManager.scroll(0);
                } else {
                    int count = readValue(2);
                    DialogManager.openList(count, image, titleId, style, 0, 0, -1, -1, null);
                    items = new int[count][8];
                    optionLabels = new String[readValue(2)];
                    intParams = new int[readValue(2)];
                    int optionIndex = 0;
                    int paramIndex = 0;

                    for(int n = 0; n < count; ++n) {
                        int id = readValue(2);
                        int state = readValue(2);
                        if (state != 0) {
                            state = GameState.getCounter(id);
                        }

                        items[itemCount][7] = state;
                        if (state != 1) {
                            items[itemCount][0] = id;
                            String label = ResourceLoader.getText(readValue(3));
                            Image icon = ResourceLoader.loadImage(readValue(4));
                            items[itemCount][1] = readValue(2);
                            items[itemCount][2] = readValue(2);
                            int optionCount = readValue(2);
                            items[itemCount][3] = optionCount;
                            items[itemCount][4] = optionIndex;
                            if (optionCount > 0) {
                                items[itemCount][0] = readValue(2);
                                int selected = optionIndex + GameState.getIntValue(items[itemCount][0]);

                                for(int k = 0; k < optionCount; ++k) {
                                    optionLabels[optionIndex] = label + " [" + ResourceLoader.getText(readValue(3)) + "]";
                                    ++optionIndex;
                                }

                                label = optionLabels[selected];
                            }

                            int paramCount = readValue(2);
                            items[itemCount][5] = paramCount;
                            items[itemCount][6] = paramIndex;
                            if (paramCount > 0) {
                                for(int k = 0; k < paramCount; ++k) {
                                    intParams[paramIndex] = readValue(2);
                                    ++paramIndex;
                                }
                            }

                            DialogManager.setItem(itemCount, icon, label, state);
                            ++itemCount;
                        } else {
                            // hidden item: skip its record
                            readValue(-8);
                            int optionCount = readValue(2);
                            readValue(-(optionCount * 2 + Math.min(1, optionCount)));
                            readValue(-readValue(2));
                        }
                    }
                }
            } else {
                String text = null;
                if (currentMenuType == 3) {
                    deleteCommand = new Command(ResourceLoader.getText(134), Command.CANCEL, 1);
                    stringIndex = readValue(2);
                    inputEditMode = readValue(2);
                    String stored = GameState.getString(stringIndex);
                    textBuffer = new StringBuffer();
                    if (stored != null) {
                        textBuffer.append(stored);
                    }

                    text = textBuffer.toString();
                    cursorBlink = false;
                } else if (currentMenuType == 1) {
                    text = ResourceLoader.getText(readValue(3));
                }

                items[0][7] = 0;
                items[0][1] = nextScreenId;
                items[0][2] = readValue(2);
                int paramCount = readValue(2);
                items[0][5] = paramCount;
                intParams = new int[paramCount * 2];

                for(int i = 0; i < paramCount; ++i) {
                    intParams[i] = readValue(2);
                }

                DialogManager.openDialog(image, titleId, style, 0, 0, -1, -1, null);
                DialogManager.setText(text);
            }

            try {
                menuData.close();
            } catch (Exception e) {}

            menuData = null;
            GameState.selection = GameState.screenSelections[GameState.getState() - 1];
            this.showCommands();
            DialogManager.scroll(0);
        }
    }

    private void showCommands() {
        if (deleteCommand != null) {
            screenInfo.removeSoftKey(deleteCommand);
        }

        for(int i = 0; i < commands.length; ++i) {
            screenInfo.removeSoftKey(commands[i]);
            if (currentMenuType != 3 || textBuffer.length() == 0 || commands[i].getCommandType() != Command.BACK) {
                screenInfo.setSoftKey(commands[i], null);
            }
        }

        if (currentMenuType == 3 && textBuffer.length() != 0) {
            screenInfo.setSoftKey(deleteCommand, null);
        }

    }

    // runs the actions whose bits are set in flags, highest bit first
    private void runActions(int flags) {
        int i = 7;

        int value;
        int bit;
        for(; i >= 0; --i) {
            bit = 1;

            for(int shift = 0; shift < i; ++shift) {
                bit <<= 1;
            }

            if (flags >= bit) {
                switch(i) {
                case 0:
                    value = items[GameState.selection][1];
                    GameState.screenSelections[value - 1] = 0;
                    this.loadScreen(value);
                    break;
                case 1:
                    nextState = 4;
                    stateChangePending = true;
                    break;
                case 2:
                    value = (GameState.getIntValue(items[GameState.selection][0]) + optionStep) % items[GameState.selection][3];
                    if (value < 0) {
                        value = items[GameState.selection][3] - 1;
                    }

                    GameState.setIntValue(items[GameState.selection][0], value);
                    DialogManager.setItem(GameState.selection, null, optionLabels[items[GameState.selection][4] + value], 0);
                    DialogManager.scroll(0);
                    break;
                case 5:
                    int count = items[GameState.selection][5];
                    value = items[GameState.selection][6];

                    for(int pair = 0; pair < count; pair += 2) {
                        GameState.setIntValue(intParams[value + pair], intParams[value + pair + 1]);
                    }
                    break;
                default:
                    break;
                }

                flags -= bit;
            }
        }
    }

    public void handleResult(int result) {
        GameState.setNextState(0);
        switch(result) {
        case 1:
            this.loadScreen(nextScreenId);
            break;
        case 2:
            this.loadScreen(targetScreen);
            break;
        default:
            break;
        }
    }

    public void tick() {
        if (stateChangePending) {
            DialogManager.close();
            GameState.setNextState(nextState);
            stateChangePending = false;
        }
    }

    public void enter() {
    }

    public void update(int delta, int time) {
        keyLetterTimer -= delta;
        keyLetterTimer = Math.max(0, keyLetterTimer);
        if (keyLetterTimer == 0 && !cursorBlink && currentMenuType == 3 && textBuffer.length() < 20) {
            lastKeyPressed = -1;
            if (inputEditMode == 0) {
                DialogManager.setText(textBuffer.toString() + "_");
            } else {
                DialogManager.setText(textBuffer.toString());
            }

            DialogManager.scroll(0);
            cursorBlink = true;
        }

        if (buildPending) {
            this.buildScreen();
            buildPending = false;
            navDirection = 0;
            optionStep = 0;
            actionPending = false;
        }

        if (navDirection != 0) {
            if (currentMenuType == 0) {
                if (GameState.selection + navDirection >= 0 && GameState.selection + navDirection < itemCount) {
                    GameState.selection += navDirection;
                    DialogManager.scroll(navDirection);
                    GameState.screenSelections[GameState.getState() - 1] = GameState.selection;
                }
            } else if (currentMenuType == 2 && navDirection == 1 && DialogManager.isLastPage()) {
                DialogManager.close();
                this.loadScreen(targetScreen);
            } else {
                DialogManager.scroll(navDirection);
            }

            navDirection = 0;
        }

        if (optionStep != 0) {
            if (currentMenuType == 0 && items[GameState.selection][2] == 4 && items[GameState.selection][7] == 0) {
                this.runActions(4);
            }

            optionStep = 0;
        }

        if (actionPending) {
            actionPending = false;
            if (currentMenuType == 2) {
                DialogManager.close();
                this.loadScreen(targetScreen);
            } else if (GameState.getState() == 14) {
                GameState.setIntValue(2, GameState.selection);
                DialogManager.close();
                this.loadScreen(nextScreenId);
            } else if (items[GameState.selection][7] == 0) {
                if (items[GameState.selection][2] == 4) {
                    optionStep = 1;
                    this.runActions(items[GameState.selection][2]);
                    optionStep = 0;
                } else {
                    this.runActions(items[GameState.selection][2]);
                }
            }
        }

        if (backPending) {
            this.loadScreen(targetScreen);
            backPending = false;
        }

    }

    public void paint(Graphics g, boolean full) {
        DialogManager.paint(g);
    }

    public void keyPressed(int keyCode, int action) {
        int digit;
        if (currentMenuType == 3) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                digit = keyCode - Canvas.KEY_NUM0;
                if (inputEditMode == 1) {
                    this.appendChar((char)(digit + 48));
                } else if (digit == lastKeyPressed) {
                    // same key again: cycle the last letter
                    keyPressIndex = (keyPressIndex + 1) % characterMap[digit].length();
                    textBuffer.setCharAt(textBuffer.length() - 1, characterMap[digit].charAt(keyPressIndex));
                    GameState.setString(stringIndex, textBuffer.toString());
                } else {
                    keyPressIndex = 0;
                    this.appendChar(characterMap[digit].charAt(keyPressIndex));
                }

                if (textBuffer.length() == 1) {
                    this.showCommands();
                }

                lastKeyPressed = digit;
                keyLetterTimer = 1200;
                DialogManager.setText(textBuffer.toString());
                DialogManager.scroll(0);
            } else if (keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
                keyLetterTimer = 0;
                lastKeyPressed = -1;
            }

            cursorBlink = false;
            if (keyCode == -8 && currentMenuType == 3) {
                if (textBuffer.length() != 0) {
                    this.appendChar('\u0000');
                }

                return;
            }
        } else {
            if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
                navDirection = -1;
                return;
            }

            if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
                navDirection = 1;
                return;
            }

            if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
                actionPending = true;
                return;
            }

            if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
                optionStep = -1;
                return;
            }

            if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
                optionStep = 1;
                return;
            }
        }

    }

    public void keyReleased(int keyCode, int action) {
    }

    public void keyRepeated(int keyCode, int action) {
    }

    public void handleCommand(Command command) {
        switch(command.getCommandType()) {
        case Command.BACK:
            if (currentMenuType == 0 || currentMenuType == 1 || currentMenuType == 3) {
                backPending = true;
                return;
            }
            break;
        case Command.CANCEL:
            if (currentMenuType == 3 && textBuffer.length() != 0) {
                this.appendChar('\u0000');
                return;
            }
            break;
        case Command.OK:
            actionPending = true;
            return;
        case Command.EXIT:
            this.runActions(2);
            return;
        default:
            break;
        }

    }

    // '\0' deletes the last character
    private void appendChar(char c) {
        if (c == 0) {
            textBuffer.deleteCharAt(textBuffer.length() - 1);
            lastKeyPressed = -1;
            cursorBlink = false;
            if (textBuffer.length() == 0) {
                this.showCommands();
            }
        } else if (textBuffer.length() < 20) {
            textBuffer.append(c);
        } else {
            textBuffer.setCharAt(textBuffer.length() - 1, c);
        }

        GameState.setString(stringIndex, textBuffer.toString());
    }

    // 1..4 read a value of that kind; a negative size skips that many bytes
    private static int readValue(int size) {
        int value = 0;

        try {
            switch(size) {
            case 1:
                value = menuData.readByte();
                break;
            case 2:
                value = menuData.readUnsignedByte();
                break;
            case 3:
                value = menuData.readShort();
                break;
            case 4:
                value = menuData.readInt();
                break;
            default:
                menuData.skipBytes(-size);
            }
        } catch (Exception e) {}

        return value;
    }
}
