/*
 * Runs the shop purchase flow and the equip-on-hero flow as state machines keyed on Screen.state,
 * and draws the message panel, the framed mask-selection box and centered text through the shared
 * static graphics context. Each call to purchaseItem or useItemOnHero reads the current state, may
 * change GameData stocks, money and hero stats, shows a message, sets both soft-key labels through
 * game.setTitle, and persists changes through game.getSettings(). refreshView and refreshItemView
 * then draw the text panel, passing awaitingConfirm to it. The image loaders fill the static image
 * arrays, always calling getImage between loadGroup and unloadGroup of group 19 or 25.
 */
package app.battle;

import app.data.Entry;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Drawer
{
    public static final int PANEL_HEIGHT = 160;
    /**
     * Subtracted, together with a fixed 2 pixels, from every y passed to drawText2 and
     * drawCenteredText, so raising it moves all text up.
     */
    public static int fontPadding = 0;      // 字体填充
    /**
     * Owning canvas, used here for soft-key labels (setTitle), purchase sounds (getPainter) and
     * saving records (getSettings).
     */
    MainCanvas game;
    /**
     * Static and shared: it must be assigned before any draw method runs, because every drawing
     * call here goes through it.
     */
    public static Graphics graphics;          // 图形上下文
    /**
     * Count shown for the stock item being bought; for code 31 it is twice the stock, so a stock
     * of 5 reads as 10, the same cap as the other stocks.
     */
    long cost;
    /**
     * Set to 1 only when the shifted index in purchaseItem is 4, and to 0 for every other 'R'
     * item.
     */
    int flagA;
    /**
     * True after a stock top-up went over its cap and was clamped; false after a top-up that
     * stayed within the cap.
     */
    boolean flagSet;
    /**
     * drawFrame2 saves these offsets, sets them to zero while it draws the frame tiles, and
     * restores them afterwards.
     */
    public static int drawOffsetX = 0;                 // 绘制偏移X
    public static int drawOffsetY = 0;                 // 绘制偏移Y
    Image[] panelImages = new Image[10];
    /**
     * Tile sheet for drawFrame2: it reads corners at x 0 and 109 and y 0 and 71, each 19 pixels
     * square, so it must be at least 128 by 90 pixels.
     */
    Image frameImage;
    /**
     * Indexed by Config.selectedMask in drawItemPanel, so selectedMask must stay in 0..4.
     */
    Image[] bandImagesB = new Image[5];
    Image[] iconImages = new Image[4];

    /**
     * Must already be allocated with at least 16 slots; loadMaskImages overwrites slots 0..15 on
     * each call.
     */
    public static Image[] sharedImages;
    /**
     * Filled in slots 0 and 1 for mask groups 1 to 5, and in slots 0 to 3 for group 6.
     */
    public static Image[] extraMaskImages;
    /**
     * Indexed [charIndex][slot]; the loaders and releaser use slots 0 to 6, so each inner array
     * needs at least 7 entries.
     */
    public static Image[][] characterImages;
    public static Image[][] secondaryImages;
    /**
     * Passed to drawTextPanel on refresh; purchaseItem sets it to true only after showing the buy
     * prompt, and every other message sets it to false.
     */
    public static boolean awaitingConfirm = false;
    private ImageGroups imageLoader;
    /**
     * Cleared at the start of every purchaseItem call and set again only when the call handles
     * state 6.
     */
    public static boolean activeFlag = false;
    private static int counter2 = 0;

    /**
     * Advances the shop one step per call. State 6 shows a menu message; state 0 shows the item's
     * name, price, the player's money and its description; state 1 checks the item and either
     * prompts to buy or moves to a refusal state (2 or 7); state 2 applies the purchase. Item
     * index selects GameData.items[index]; flag is not read.
     */
    public void purchaseItem(int index, boolean flag)
    {
        // Both flags are reset first, so they reflect only what this call decides.
        Drawer.activeFlag = false;
        Screen.showCount = false;
        // State 4 is handled exactly like state 0, the item description view.
        if(Screen.state == 4)
        {
            Screen.state = 0;
        }
        // For stock items the index is raised by one while cost is chosen and lowered again
        // afterwards. Example: index 3 becomes 4, so cost = stock31 * 2 and flagA = 1; index 2
        // becomes 3, so cost = stock30 and flagA = 0.
        if(GameData.items[index].type == 'R')
        {
            index++;
            Screen.showCount = true;
            if(index == 0)
            {
                this.cost = GameData.player.stock27;
            }
            if(index == 1)
            {
                this.cost = GameData.player.stock28;
            }
            if(index == 2)
            {
                this.cost = GameData.player.stock29;
            }
            if(index == 3)
            {
                this.cost = GameData.player.stock30;
            }
            if(index == 4)
            {
                this.cost = GameData.player.stock31 * 2;
                this.flagA = 1;
            } else
            {
                this.flagA = 0;
            }
            index--;
        }
        // State 6 returns early, so none of the item-specific branches below run for it.
        if(Screen.state == 6)
        {
            Drawer.activeFlag = true;
            showMessage("1.\u51fa\u6218\u70b9\u786e\u8ba4\u952e \r\n2.\u53bb\u5546\u5e97 \r\n3.\u88c5\u5907\u9762\u5177");
            Drawer.awaitingConfirm = false;
            Screen.showCount = false;
            game.setTitle("\u51fa\u6218", "\u53d6\u6d88");
            return;
        }
        if(Screen.state == 0)
        {
            // The description table is indexed by item code minus 7, so code 27 reads entry 20;
            // item codes below 7 would give a negative index.
            showMessage((new StringBuffer())
                .append("#[").append(GameData.items[index].name)
                .append("]&|#").append(GameData.items[index].price)
                .append("&/").append("\u62e5\u6709").append("#")
                .append(GameData.player.money).append("\\|\r\n")
                .append(Strings.itemDescriptions[GameData.items[index].code - 7]).toString());
            Drawer.awaitingConfirm = false;
            // In sortie mode the right soft key carries a different label; the left key is the
            // same either way.
            if(Config.sortieMode)
            {
                game.setTitle("\u8d2d\u4e70", "\u51fa\u6218");
            } else
            {
                game.setTitle("\u8d2d\u4e70", "\u53d6\u6d88");
            }
        } else
        if(Screen.state == 1)
        {
            // purchased == 1 marks a non-consumable that was already bought; it goes to state 2
            // with a message.
            if(GameData.items[index].purchased != 1)
            {
                if(GameData.player.money >= GameData.items[index].price)
                {
                    // Code 32 is turned away here even when the player has enough money, leaving
                    // state 2 with a prompt.
                    if(GameData.items[index].code == 32)
                    {
                        Screen.state = 2;
                        showMessage((new StringBuffer()).append("#[").append(GameData.items[index].name).append("]&").append("\u4e0d\u80fd\u8d2d\u4e70\u3002|\r\n").append("\u73b0\u5728\u8be5\u9053\u5177\u8fd8\u672a\u5f00\u542f\u3002\u8981\u4e70\u5165\u5417?").toString());
                        Drawer.awaitingConfirm = false;
                        Screen.showCount = false;
                        game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
                        return;
                    }
                    showMessage((new StringBuffer()).append("#[").append(GameData.items[index].name).append("]&").append("\u8981\u4e70\u5165\u5417?").append("|\r\n").toString());
                    game.setTitle("\u786e\u8ba4", "\u53d6\u6d88");
                    Drawer.awaitingConfirm = true;
                    // Stock items ('R') stay in state 1 after the prompt, while all other items
                    // move to state 5.
                    if(GameData.items[index].type == 'R')
                    {
                        Screen.state = 1;
                    } else
                    {
                        Screen.state = 5;
                    }
                } else
                {
                    // Not enough money moves to state 7 and shows a message; money and stock are
                    // not changed.
                    Screen.state = 7;
                    showMessage("\u94b1\u5e01\u4e0d\u8db3\u3002");
                    Drawer.awaitingConfirm = false;
                    game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
                }
            } else
            {
                Screen.state = 2;
                showMessage("\u5df2\u8d2d\u4e70\u7684\u9053\u5177\u3002");
                Drawer.awaitingConfirm = false;
                game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
            }
        } else
        if(Screen.state == 2)
        {
            // Codes 27 to 30 each add 2 to their own stock, capped at 10; code 31 adds 1, capped
            // at 5. Example: stock27 of 9 becomes 11, is set back to 10, flagSet becomes true and
            // the method returns before the sound, the money deduction and the saves.
            if(GameData.items[index].code == 27)
            {
                GameData.player.stock27 += 2;
                if(GameData.player.stock27 > 10)
                {
                    GameData.player.stock27 = 10;
                    this.flagSet = true;
                    showMessage((new StringBuffer()).append("#[").append(GameData.items[index].name).append("]&").append("\u4e0d\u80fd\u8d2d\u4e705\u4e2a\u4ee5\u4e0a\u3002").append("|").toString());
                    Drawer.awaitingConfirm = false;
                    Screen.showCount = false;
                    game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
                    return;
                }
                this.cost = GameData.player.stock27;
                this.flagSet = false;
            } else
            if(GameData.items[index].code == 28)
            {
                GameData.player.stock28 += 2;
                if(GameData.player.stock28 > 10)
                {
                    GameData.player.stock28 = 10;
                    this.flagSet = true;
                    showMessage((new StringBuffer()).append("#[").append(GameData.items[index].name).append("]&").append("\u4e0d\u80fd\u8d2d\u4e705\u4e2a\u4ee5\u4e0a\u3002").append("|").toString());
                    Drawer.awaitingConfirm = false;
                    Screen.showCount = false;
                    game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
                    return;
                }
                this.cost = GameData.player.stock28;
                this.flagSet = false;
            } else
            if(GameData.items[index].code == 29)
            {
                GameData.player.stock29 += 2;
                if(GameData.player.stock29 > 10)
                {
                    GameData.player.stock29 = 10;
                    this.flagSet = true;
                    showMessage((new StringBuffer()).append("#[").append(GameData.items[index].name).append("]&").append("\u4e0d\u80fd\u8d2d\u4e705\u4e2a\u4ee5\u4e0a\u3002").append("|").toString());
                    Drawer.awaitingConfirm = false;
                    Screen.showCount = false;
                    game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
                    return;
                }
                this.cost = GameData.player.stock29;
                this.flagSet = false;
            } else
            if(GameData.items[index].code == 30)
            {
                GameData.player.stock30 += 2;
                if(GameData.player.stock30 > 10)
                {
                    GameData.player.stock30 = 10;
                    this.flagSet = true;
                    showMessage((new StringBuffer()).append("#[").append(GameData.items[index].name).append("]&").append("\u4e0d\u80fd\u8d2d\u4e705\u4e2a\u4ee5\u4e0a\u3002").append("|").toString());
                    Drawer.awaitingConfirm = false;
                    Screen.showCount = false;
                    game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
                    return;
                }
                this.cost = GameData.player.stock30;
                this.flagSet = false;
            } else
            if(GameData.items[index].code == 31)
            {
                GameData.player.stock31++;
                if(GameData.player.stock31 > 5)
                {
                    GameData.player.stock31 = 5;
                    this.flagSet = true;
                    showMessage((new StringBuffer()).append("#[").append(GameData.items[index].name).append("]&").append("\u4e0d\u80fd\u8d2d\u4e705\u4e2a\u4ee5\u4e0a\u3002").append("|").toString());
                    Drawer.awaitingConfirm = false;
                    Screen.showCount = false;
                    game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
                    return;
                }
                // Doubled so the displayed count stays on the same scale as the other stocks.
                this.cost = GameData.player.stock31 * 2;
                this.flagSet = false;
            }
            // Reached for every item that passed the stock caps, including items with codes
            // outside 27 to 31, which change no stock.
            game.getPainter().play(2, false, Effects.purchaseSound, 2);
            GameData.player.purchaseCount++;
            // Consumables are never marked purchased, so state 1 lets them be bought again; any
            // other type is marked 1 and state 1 refuses it afterwards.
            if(GameData.items[index].type != GameData.consumableType)
            {
                GameData.items[index].purchased = 1;
            }
            // Money was checked against the price in state 1; this branch subtracts the price
            // without checking again.
            GameData.player.money -= GameData.items[index].price;
            // The item, its store entry and the user record are all saved, so money, purchase
            // count and the purchased mark are written together.
            game.getSettings().saveUserItem(GameData.items[index]);
            game.getSettings().saveStoreItem(GameData.items[index]);
            game.getSettings().saveUserInfo();
            showMessage((new StringBuffer()).append("#[").append(GameData.items[index].name).append("]&").append("\u8d2d\u4e70\u5b8c\u6210\u3002").append("|").toString());
            Drawer.awaitingConfirm = false;
            game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
        }
    }

    /**
     * Draws the overlays and then the text panel using the current awaitingConfirm; index and flag
     * are not read.
     */
    public void refreshView(int index, boolean flag)
    {
        drawOverlays();
        drawTextPanel(Drawer.awaitingConfirm);
    }

    /**
     * State 0 shows the hero's stamina, attack, special skill and equipment names. State 6
     * compares the item with the hero's matching slot to pick a sub-state, then acts on it: a
     * refusal message ends in state 7, while an upgrade applies the item's stat changes, charges
     * money if the player can pay, and ends in state 8.
     */
    public void useItemOnHero(int heroIndex, int itemIndex, boolean flag)
    {
        String empty1 = "";
        String empty2 = "";
        String empty3 = "";
        String empty4 = "";
        String empty5 = "";
        // The weapon name is always looked up; horse, tactic and gear are looked up only when
        // their code is above 0, otherwise runs of spaces keep the message layout.
        Entry entry = game.getSettings().getStoreItem(GameData.heroes[heroIndex].weapon);
        String weapon = new String(entry.name);
        String horse;
        if(GameData.heroes[heroIndex].horse > 0)
        {
            Entry entry2 = game.getSettings().getStoreItem(GameData.heroes[heroIndex].horse);
            horse = new String(entry2.name);
        } else
        {
            horse = "        ";
        }
        String tactic;
        if(GameData.heroes[heroIndex].tactic > 0)
        {
            Entry entry2 = game.getSettings().getStoreItem(GameData.heroes[heroIndex].tactic);
            tactic = new String(entry2.name);
        } else
        {
            tactic = "      ";
        }
        if(GameData.heroes[heroIndex].accessory > 0)
        {
            Entry entry2 = game.getSettings().getStoreItem(GameData.heroes[heroIndex].accessory);
            new String(entry2.name);
        } else
        {
            String empty6 = "    ";
        }
        String gear;
        if(GameData.heroes[heroIndex].gear > 0)
        {
            Entry entry2 = game.getSettings().getStoreItem(GameData.heroes[heroIndex].gear);
            gear = new String(entry2.name);
        } else
        {
            gear = "        ";
        }
        String item;
        if(GameData.heroes[heroIndex].mask > 0)
        {
            // Mask codes are 1-based with 0 meaning none, so mask 3 reads maskNames[2].
            item = Strings.maskNames[GameData.heroes[heroIndex].mask - 1];
        } else
        {
            item = "      ";
        }
        if(Screen.state == 0)
        {
            showMessage((new StringBuffer())
                .append("\u4f53\u529b#[").append(GameData.heroes[heroIndex].stamina)
                .append("]&").append("\u653b\u51fb\u529b")
                .append("#[").append(GameData.heroes[heroIndex].attack)
                .append("]&").append("\u5fc5\u6740\u6280")
                .append("#[").append(GameData.heroes[heroIndex].specialSkill)
                .append("]&|\r\n").append("\u6b66\u5668")
                .append(":#").append(weapon).append("&")
                .append("\u9a6c").append(":#").append(horse).append("&|")
                .append("\u9762\u5177").append(":#").append(item)
                .append("&|\r\n").append("\u5175\u6cd5")
                .append(":#").append(tactic).append("&")
                .append("\u88c5\u5907").append(":#").append(gear)
                .append("&|").toString());
            Drawer.awaitingConfirm = false;
            game.setTitle("\u786e\u8ba4", "\u53d6\u6d88");
        } else
        if(Screen.state == 6)
        {
            // Weapons must match the hero's weaponClass, otherwise the state becomes 1. Same code
            // gives 4, a higher item code gives 5 (apply), a lower one gives 2. Example: hero
            // weapon 8 and item code 10 give state 5.
            if(GameData.items[itemIndex].type == 'W')
            {
                if(GameData.items[itemIndex].weaponClass == GameData.heroes[heroIndex].weaponClass)
                {
                    if(GameData.heroes[heroIndex].weapon == GameData.items[itemIndex].code)
                    {
                        Screen.state = 4;
                    } else
                    if(GameData.heroes[heroIndex].weapon < GameData.items[itemIndex].code)
                    {
                        Screen.state = 5;
                    } else
                    if(GameData.heroes[heroIndex].weapon > GameData.items[itemIndex].code)
                    {
                        Screen.state = 2;
                    }
                } else
                {
                    Screen.state = 1;
                }
            } else
            if(GameData.items[itemIndex].type == 'A')
            {
                // Code ranges pick the slot: up to 20 is a horse, 21 to 22 a tactic, 23 to 24 a
                // stamina restore, 25 to 26 gear. An 'A' item above 26 leaves the state at 6,
                // which ends in the last branch below.
                if(GameData.items[itemIndex].code <= 20)
                {
                    if(GameData.heroes[heroIndex].horse == GameData.items[itemIndex].code)
                    {
                        Screen.state = 4;
                    } else
                    if(GameData.heroes[heroIndex].horse < GameData.items[itemIndex].code)
                    {
                        Screen.state = 5;
                    } else
                    if(GameData.heroes[heroIndex].horse > GameData.items[itemIndex].code)
                    {
                        Screen.state = 3;
                    }
                } else
                if(GameData.items[itemIndex].code <= 22)
                {
                    if(GameData.heroes[heroIndex].tactic == GameData.items[itemIndex].code)
                    {
                        Screen.state = 4;
                    } else
                    if(GameData.heroes[heroIndex].tactic < GameData.items[itemIndex].code)
                    {
                        Screen.state = 5;
                    } else
                    if(GameData.heroes[heroIndex].tactic > GameData.items[itemIndex].code)
                    {
                        Screen.state = 3;
                    }
                } else
                if(GameData.items[itemIndex].code <= 24)
                {
                    // Stamina restores are allowed only below 20; at 20 or more the state stays 6.
                    if(20 > GameData.heroes[heroIndex].stamina)
                    {
                        Screen.state = 5;
                    } else
                    {
                        Screen.state = 6;
                    }
                } else
                if(GameData.items[itemIndex].code <= 26)
                {
                    if(GameData.heroes[heroIndex].gear == GameData.items[itemIndex].code)
                    {
                        Screen.state = 4;
                    } else
                    if(GameData.heroes[heroIndex].gear < GameData.items[itemIndex].code)
                    {
                        Screen.state = 5;
                    } else
                    if(GameData.heroes[heroIndex].gear > GameData.items[itemIndex].code)
                    {
                        Screen.state = 3;
                    }
                }
            }
            // Every refusal sub-state shows its own message and ends in state 7 with the confirm
            // labels.
            if(Screen.state == 1)
            {
                showMessage("\u4e0d\u80fd\u4f7f\u7528\u8fd9\u4e2a\u6b66\u5668\u3002");
                Drawer.awaitingConfirm = false;
                Screen.state = 7;
                game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
            } else
            if(Screen.state == 2)
            {
                showMessage("\u62e5\u6709\u7684\u6b66\u5668\u66f4\u597d\u3002");
                Drawer.awaitingConfirm = false;
                Screen.state = 7;
                game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
            } else
            if(Screen.state == 3)
            {
                showMessage("\u62e5\u6709\u7684\u5b9d\u7269\u66f4\u597d\u3002");
                Drawer.awaitingConfirm = false;
                Screen.state = 7;
                game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
            } else
            if(Screen.state == 4)
            {
                showMessage("\u5df2\u7ecf\u62e5\u6709\u3002");
                Drawer.awaitingConfirm = false;
                Screen.state = 7;
                game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
            } else
            if(Screen.state == 5)
            {
                if(GameData.items[itemIndex].type == 'W')
                {
                    // Take back the bonuses of the weapon currently held before applying the new one
                    if(GameData.heroes[heroIndex].weapon > 6)
                    {
                        // Bonuses are read from GameData.weapons at code minus 1, so weapon 8
                        // reads weapons[7]; codes 6 and below have nothing removed.
                        GameData.heroes[heroIndex].agility += GameData.weapons[GameData.heroes[heroIndex].weapon - 1].agilityCost;
                        GameData.heroes[heroIndex].accuracy -= GameData.weapons[GameData.heroes[heroIndex].weapon - 1].accuracyBonus;
                        GameData.heroes[heroIndex].attack -= GameData.weapons[GameData.heroes[heroIndex].weapon - 1].attackBonus;
                    }
                    // Agility is reduced by agilityCost while accuracy and attack gain their
                    // bonuses, the reverse of the removal above.
                    GameData.heroes[heroIndex].agility -= GameData.items[itemIndex].agilityCost;
                    GameData.heroes[heroIndex].accuracy += GameData.items[itemIndex].accuracyBonus;
                    GameData.heroes[heroIndex].attack += GameData.items[itemIndex].attackBonus;
                    GameData.heroes[heroIndex].weapon = GameData.items[itemIndex].code;
                } else
                if(GameData.items[itemIndex].type == 'A')
                {
                    if(GameData.items[itemIndex].code <= 20)
                    {
                        // Leaving horse 19 takes away 1 move and 1 dodge before the new horse's
                        // bonuses are added.
                        if(GameData.heroes[heroIndex].horse == 19)
                        {
                            GameData.heroes[heroIndex].move--;
                            GameData.heroes[heroIndex].dodge--;
                        }
                        GameData.heroes[heroIndex].move += GameData.items[itemIndex].moveBonus;
                        GameData.heroes[heroIndex].dodge += GameData.items[itemIndex].dodgeBonus;
                        GameData.heroes[heroIndex].horse = GameData.items[itemIndex].code;
                    } else
                    if(GameData.items[itemIndex].code <= 22)
                    {
                        // Leaving tactic 21 takes away 3 tacticPower before the new tactic's bonus
                        // is added.
                        if(GameData.heroes[heroIndex].tactic == 21)
                        {
                            GameData.heroes[heroIndex].tacticPower -= 3;
                        }
                        GameData.heroes[heroIndex].tactic = GameData.items[itemIndex].code;
                        GameData.heroes[heroIndex].tacticPower += GameData.items[itemIndex].tacticBonus;
                    } else
                    if(GameData.items[itemIndex].code <= 24)
                    {
                        // Stamina is capped at 20. Example: stamina 15 plus a gain of 10 gives 20,
                        // not 25.
                        GameData.heroes[heroIndex].stamina = Math.min(20, GameData.heroes[heroIndex].stamina + GameData.items[itemIndex].staminaGain);
                    } else
                    if(GameData.items[itemIndex].code <= 26)
                    {
                        if(GameData.heroes[heroIndex].gear == 23)
                        {
                            GameData.heroes[heroIndex].defense -= GameData.items[GameData.heroes[heroIndex].gear - 1].defenseBonus;
                        }
                        GameData.heroes[heroIndex].gear = GameData.items[itemIndex].code;
                        GameData.heroes[heroIndex].defense += GameData.items[itemIndex].defenseBonus;
                    }
                }
                // The stat changes above are made before this money check. On success the price is
                // subtracted, the item is flagged in ownedWeapons or ownedArmor by item index, a
                // sound plays and hero, item, store item and user records are saved.
                if(GameData.player.money >= GameData.items[itemIndex].price)
                {
                    showMessage((new StringBuffer()).append("#[").append(GameData.items[itemIndex].name).append("]&").append("\u8d2d\u4e70").append(",|\r\n").append("\u4ee5\u53ca\u6388\u4e88").append("#[").append(GameData.heroes[heroIndex].name).append("]\\").append("\u3002|\r\n").toString());
                    Drawer.awaitingConfirm = false;
                    game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
                    GameData.player.money -= GameData.items[itemIndex].price;
                    if(GameData.items[itemIndex].type == GameData.weaponType)
                    {
                        GameData.player.ownedWeapons[itemIndex] = 1;
                    } else
                    if(GameData.items[itemIndex].type == GameData.armorType)
                    {
                        GameData.player.ownedArmor[itemIndex] = 1;
                    }
                    game.getPainter().play(2, false, Effects.purchaseSound, 2);
                    game.getSettings().saveUserChar(GameData.heroes[heroIndex]);
                    game.getSettings().saveUserItem(GameData.items[itemIndex]);
                    game.getSettings().saveStoreItem(GameData.items[itemIndex]);
                    game.getSettings().saveUserInfo();
                } else
                {
                    showMessage("\u94b1\u5e01\u4e0d\u8db3\u3002");
                    Drawer.awaitingConfirm = false;
                    game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
                }
                // Both outcomes, paid or not, end in state 8.
                Screen.state = 8;
            } else
            if(Screen.state == 6)
            {
                showMessage("\u6700\u5927\u4f53\u529b\u503c\u3002");
                Drawer.awaitingConfirm = false;
                Screen.state = 7;
                game.setTitle("\u786e\u8ba4", Strings.rightKeyLabel);
            }
        }
    }
    /**
     * Draws only the text panel; none of the three parameters is read.
     */
    public void refreshItemView(int index, int otherIndex, boolean flag)
    {
        drawTextPanel(Drawer.awaitingConfirm);
    }

    /**
     * Draws a 160 by 160 frame at (40, 80) around center x 120, showing the selected mask's image,
     * arrow marks, its description lines, the owned count and a status line. The right soft key
     * always closes; the left one offers equip only when the mask is owned and not already worn by
     * GameObjects.selectedHero.
     */
    public void drawItemPanel()
    {
        String blank = "";
        int centerX = 120;
        int frameX = centerX - 80;
        int frameY = 80;
        drawFrame2(frameX, frameY, 160, 160);
        drawImage(centerX - 25, frameY + 11, bandImagesB[Config.selectedMask]);
        Drawer.graphics.setColor(255, 255, 0);
        drawText2(centerX - 33 - stringWidth2("<<", -1), frameY + 30, "<<");
        drawText2(centerX + 33, frameY + 30, ">>");
        String[] lines = Randomizer.split(Strings.maskDescriptions[Config.selectedMask], "\r\n");
        Drawer.graphics.setColor(255, 255, 255);
        // The first description line starts at y = 80 + 12 + 48 + 6 + 20 - 15 = 151; each
        // following line is 18 pixels lower, and the count line comes right after the last one.
        int lineY = frameY + 12 + 48 + 6 + 20 - 15;
        int length = lines.length;
        for(int lineIndex = 0; lineIndex < length; lineIndex++)
        {
            drawText2(centerX - stringWidth2(lines[lineIndex], -1) / 2, lineY, lines[lineIndex]);
            lineY += 18;
        }

        String countText = (new StringBuffer()).append("[").append("\u62e5\u6709").append(GameData.player.maskCounts[Config.selectedMask]).append("\u4e2a]").toString();
        Drawer.graphics.setColor(0, 255, 64);
        drawText2(centerX - stringWidth2(countText, -1) / 2, lineY, countText);
        // Hero masks are 1-based, so the 0-based selection is compared with mask - 1; a hero with
        // mask 0 gives -1 and never matches.
        if(Config.selectedMask == GameObjects.selectedHero.mask - 1)
        {
            Drawer.graphics.setColor(255, 255, 191);
            // The status line sits at y = 80 + 160 - 46 + 20 = 214, independent of how many
            // description lines were drawn.
            drawText2(centerX - stringWidth2("\u73b0\u5728\u88c5\u5907\u4e2d\u3002", -1) / 2, frameY + 160 - 46 + 20, "\u73b0\u5728\u88c5\u5907\u4e2d\u3002");
            game.setTitle("", "\u5173\u95ed");
        } else
        if(GameData.player.maskCounts[Config.selectedMask] == 0)
        {
            game.setTitle("", "\u5173\u95ed");
        } else
        {
            Drawer.graphics.setColor(255, 255, 191);
            drawText2(centerX - stringWidth2("\u662f\u5426\u88c5\u5907?", -1) / 2, frameY + 160 - 46 + 20, "\u662f\u5426\u88c5\u5907?");
            game.setTitle("\u88c5\u5907", "\u5173\u95ed");
        }
    }

    /**
     * The second argument is ignored; width always comes from MainCanvas.font, not from the font
     * currently set on graphics.
     */
    private int stringWidth2(String text, int unused)
    {
        return MainCanvas.font.stringWidth(text);
    }

    // Fills the box and draws its border from the corner and edge tiles of frameImage
    private void drawFrame2(int x, int y, int width, int height)
    {
        // The interior is filled in black inset by 19 pixels on every side; a 160 by 160 frame
        // fills 122 by 122 at (x + 19, y + 19).
        Drawer.graphics.setColor(0, 0, 0);
        Drawer.graphics.fillRect(x + 19, y + 19, width - 38, height - 38);
        // The offsets are zeroed only while the frame is drawn and restored at the end, so callers
        // see them unchanged.
        int savedOffsetX = Drawer.drawOffsetX;
        int savedOffsetY = Drawer.drawOffsetY;
        Drawer.drawOffsetX = 0;
        Drawer.drawOffsetY = 0;
        // Four 19 by 19 corner tiles are copied from the sheet's corners at (0,0), (109,0), (0,71)
        // and (109,71).
        drawClipped(frameImage, x, y, 19, 19, 0, 0);
        drawClipped(frameImage, x + width - 19, y, 19, 19, 109, 0);
        drawClipped(frameImage, x, y + height - 19, 19, 19, 0, 71);
        drawClipped(frameImage, x + width - 19, y + height - 19, 19, 19, 109, 71);
        int cursorX = x + 19;
        int remainingWidth = width - 38;
        int bottomY = (y + height) - 19;
        // Top and bottom edges are tiled from source x 19 in 90-pixel pieces, then one shorter
        // piece. Example: width 160 leaves 122, drawn as 90 and then 32.
        for(; remainingWidth > 90; remainingWidth -= 90) {
            drawClipped(frameImage, cursorX, y, 90, 19, 19, 0);
            drawClipped(frameImage, cursorX, bottomY, 90, 19, 19, 71);
            cursorX += 90;
        }
        if(remainingWidth > 0) {
            drawClipped(frameImage, cursorX, y, remainingWidth, 19, 19, 0);
            drawClipped(frameImage, cursorX, bottomY, remainingWidth, 19, 19, 71);
        }
        int cursorY = y + 19;
        int remainingHeight = height - 38;
        int rightX = (x + width) - 19;
        // Left and right edges are tiled from source y 19 in 52-pixel pieces, then one shorter
        // piece. Example: height 160 leaves 122, drawn as 52, 52 and then 18.
        for(; remainingHeight > 52; remainingHeight -= 52) {
            drawClipped(frameImage, x, cursorY, 19, 52, 0, 19);
            drawClipped(frameImage, rightX, cursorY, 19, 52, 109, 19);
            cursorY += 52;
        }
        if(remainingHeight > 0) {
            drawClipped(frameImage, x, cursorY, 19, remainingHeight, 0, 19);
            drawClipped(frameImage, rightX, cursorY, 19, remainingHeight, 109, 19);
        }
        Drawer.drawOffsetX = savedOffsetX;
        Drawer.drawOffsetY = savedOffsetY;
    }

    public void drawText2(int x, int y, String text)
    {
        // Anchor 20 is the MIDP TOP | LEFT combination (16 + 4), so x and y give the text's
        // top-left corner.
        Drawer.graphics.drawString(text, x, (y - 2) - fontPadding, 20);
    }

    public void drawCenteredText(int y, String text)
    {
        // Centers within a fixed 240-pixel width using the font set on graphics; text wider than
        // 240 gives a negative x.
        int x = (240 - Drawer.graphics.getFont().stringWidth(text)) / 2;
        Drawer.graphics.drawString(text, x, (y - 2) - fontPadding, 20);
    }

    /**
     * Group is 1-based and picks 16 consecutive images starting at (group - 1) * 16: group 3 reads
     * 32 to 47. Groups 1 to 5 also take two extras at 96 + (group - 1) * 2, so group 3 reads 100
     * and 101; group 6 reads 80 to 95 plus four extras at 106 to 109. Exceptions are caught and
     * printed.
     */
    public void loadMaskImages(int group)
    {
        try
        {
            imageLoader.loadGroup((byte)19);
            for(int index = 0; index <= 15; index++)
            {
                sharedImages[index] = imageLoader.getImage((byte)19, index + (group - 1) * 16);
            }

            if(group >= 1 && group <= 5)
            {
                extraMaskImages[0] = imageLoader.getImage((byte)19, 96 + (group - 1) * 2);
                extraMaskImages[1] = imageLoader.getImage((byte)19, 97 + (group - 1) * 2);
            } else
            if(group == 6)
            {
                for(int index = 0; index <= 3; index++)
                {
                    extraMaskImages[index] = imageLoader.getImage((byte)19, index + 106);
                }

            }
            imageLoader.unloadGroup((byte)19);
        }
        catch(Exception ex)
        {
            System.out.println("CreateMask() Error!");
        }
    }

    /**
     * Variant picks the slots and source range: 10 fills slots 0 to 4 from 0 to 4, 11 fills 0 to 4
     * from 5 to 9, 19 fills slots 2 to 4 from 10 to 12, and 25 fills 0 to 6 from 13 to 19. Other
     * variants load nothing, though the group is still loaded and unloaded.
     */
    public void loadCharacterImages(int charIndex, int variant, boolean flag)
    {
        try
        {
            imageLoader.loadGroup((byte)25);
            if(variant == 10)
            {
                for(int index = 0; index <= 4; index++)
                {
                    characterImages[charIndex][index] = imageLoader.getImage((byte)25, index);
                }

            } else
            if(variant == 11)
            {
                for(int index = 0; index <= 4; index++)
                {
                    characterImages[charIndex][index] = imageLoader.getImage((byte)25, index + 5);
                }

            } else
            if(variant == 19)
            {
                for(int index = 2; index <= 4; index++)
                {
                    characterImages[charIndex][index] = imageLoader.getImage((byte)25, index + 8);
                }

            } else
            if(variant == 25)
            {
                for(int index = 0; index <= 6; index++)
                {
                    characterImages[charIndex][index] = imageLoader.getImage((byte)25, index + 13);
                }

            }
            imageLoader.unloadGroup((byte)25);
            // Weapon images for variant 11 are loaded only when flag is set, after group 25 has
            // been unloaded.
            if(variant == 11 && flag)
            {
                loadHwangWeaponImages(charIndex);
            }
        }
        catch(Exception ex)
        {
            System.out.println("HwangImgInit() Error");
        }
    }

    /**
     * Releases the slots the loader fills for the same variant: 19 clears slots 2 to 4, any other
     * variant clears 0 to 4, and 25 or above also clears 5 and 6. Variant 11 with flag set also
     * releases the weapon images, matching the loader.
     */
    public void releaseCharacterImages(int charIndex, int variant, boolean flag)
    {
        int counter = 0;
        for(int slot = 0; slot < 5; slot++)
        {
            if(variant == 19)
            {
                if(slot < 3)
                {
                    characterImages[charIndex][slot + 2] = null;
                }
            } else
            {
                characterImages[charIndex][slot] = null;
            }
        }

        if(variant >= 25)
        {
            characterImages[charIndex][5] = null;
            characterImages[charIndex][6] = null;
        }
        if(variant == 11 && flag)
        {
            releaseHwangWeaponImages(charIndex);
        }
    }
    int[] sequence={1,2,3,4,5,6};

}
