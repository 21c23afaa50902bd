/*
 * Stores the game's save data in two MIDP record stores and converts it between objects and
 * fixed-size big-endian byte slices. db.dat holds five records, each a count byte followed by that
 * many equal-sized entries: user info, the user's characters, the user's items, the store's
 * characters and the store's items. config.dat holds one 16-byte settings record. A new game runs
 * initDb(0), which formats the five records and writes fresh user info, then initDb(1) to
 * initDb(4), which fill the other records from the templates built in the constructor. Most reads
 * decode into shared static fields such as userInfo, storeChars and filteredItems, and the save
 * methods either replace the entry whose key matches or append a new one; each call opens the
 * store, works on it, closes it, and catches and prints its own exceptions.
 */
package app.battle;

import app.data.Config;
import app.data.Entry;
import app.data.Pair;
import app.data.Status;
import stats.PlayerStats;

import javax.microedition.rms.RecordStore;

/**
 * Mixes state shared by the whole program (userInfo, userConfig, storeChars, filteredItems,
 * itemTemplates and the ready flag, all static) with per-instance state (charTemplates and the
 * canvas). Two instances therefore see the same decoded results and the same item templates, but
 * each keeps its own character templates.
 */
public class GameDatabase {
    public static int maxLevel = 100;
    /**
     * Type letters for Entry.type; filterItemsByCode compares the stored type with a letter passed
     * in by its caller. The item templates use 'W', 'A', 'R' and 'C' from this set, plus 'X',
     * which none of these fields holds.
     */
    public static char weaponCode = 'W';
    public static char armorCode = 'A';
    public static char potionCode = 'R';
    public static char charmCode = 'C';
    public static char unitCode = 'U';
    public static char itemCode = 'I';
    public static char noneCode = 'N';

    /**
     * Names of the two record stores. Only formatConfig and formatDb open with create set to true;
     * every other method opens with false, so the matching format method must have run once before
     * any other access to that store succeeds.
     */
    public static String configFile = "config.dat";
    public static String dbFile = "db.dat";
    // ============================================================
    // Record Sizes
    // ============================================================
    public static int userInfoSize = 221;
    /**
     * Byte length of one serialized character: 22 ints (88 bytes), a 21-byte name field, a 13-byte
     * special field and 7 more ints (28 bytes) give 150. charToBytes and bytesToChar step through
     * exactly these offsets, so this value and those offsets must change together or every stored
     * character is misread.
     */
    public static int charRecordSize = 150;
    /**
     * One item is 1 type byte, 15 ints (60 bytes), a 21-byte name field and 1 int (4 bytes), which
     * is 86; itemToBytes and bytesToItem walk the same offsets.
     */
    public static int itemRecordSize = 86;
    /**
     * Store items are produced by itemToBytes, whose array is itemRecordSize long, so this value
     * must equal itemRecordSize; a larger value makes the copies in initStoreItems and
     * saveStoreItem read past the end of that array.
     */
    public static int storeItemRecordSize = 86;
    /**
     * Store characters come from charToBytes, which returns charRecordSize bytes, so this must
     * stay equal to charRecordSize for the same reason.
     */
    public static int storeCharRecordSize = 150;
    /**
     * Four ints of settings: volume, soundEnabled, score and level, 4 bytes each.
     */
    public static int configRecordSize = 16;
    /**
     * Ids of the five records inside db.dat. formatDb adds them in this order to an empty store,
     * where MIDP numbers records from 1 upward, so these constants line up with the add order;
     * initDb's type argument plus one gives the record it writes.
     */
    public static final int RECORD_USER_INFO = 1;
    public static final int RECORD_USER_CHARS = 2;
    public static final int RECORD_USER_ITEMS = 3;
    public static final int RECORD_STORE_CHARS = 4;
    public static final int RECORD_STORE_ITEMS = 5;
    // Marks the end of a stored string
    public static final char stringTerminator = '`';
    int slot;
    /**
     * Settings object shared by the whole program; bytesToConfig fills this same instance in place
     * and configToBytes reads from it.
     */
    public static Pair userConfig = new Pair();
    /**
     * Current user info. loadUserInfo replaces this reference with a newly decoded object, while
     * resetUserInfo, keepBestScores and savePlayer change it in place.
     */
    public static Status userInfo = new Status();
    /**
     * One array filled by loadStoreChars, loadUserChars and loadLiveChars alike, so whichever ran
     * last decides what it holds. Each loader writes only from index 0 up to the number it loaded,
     * so slots past that keep earlier contents; loading more than 6 characters throws and ends in
     * that loader's catch block.
     */
    public static Config[] storeChars = new Config[6];
    /**
     * Results of filterItemsByCode; only the first filteredCount entries come from the latest
     * call, later slots may hold items from earlier calls.
     */
    public static Entry[] filteredItems = new Entry[26];

    public static int filteredCount;
    /**
     * Static flag read and written only through isReady and setReady in this class.
     */
    public static boolean ready;
    /**
     * Six character templates built by initTemplates; initUserChars copies the first three into
     * the user's roster and initStoreChars copies all six into the store record.
     */
    Config[] charTemplates = new Config[6];
    /**
     * The 36 item templates; initStoreItems writes every one of them to record 5, while
     * initUserItems writes only index 0 to record 3. Being static, the array is rebuilt by every
     * constructor call.
     */
    public static Entry[] itemTemplates = new Entry[36];
    /**
     * Used only by loadLiveChars, to pass the number of live characters to the battle controller.
     */
    private MainCanvas game;

    /**
     * Templates are built here, so they exist before any initDb call serializes them.
     */
    public GameDatabase(MainCanvas gc) {
        game = gc;
        initTemplates();
    }

    // Records in the db file: 1 user info, 2 user characters, 3 user items,
    // 4 store characters, 5 store items
    void initDb(int type) {
        // Cases 1 to 4 call setRecord on records that must already exist, so case 0 (format plus
        // fresh user info) has to run first on a new store. Any type outside 0 to 4 does nothing.
        switch (type) {
            default:
                break;
            case 0:
                formatDb();
                initUserInfo();
                break;

            case 1:
                initUserChars();
                break;

            case 2:
                initUserItems();
                break;

            case 3:
                initStoreChars();
                break;

            case 4:
                initStoreItems();
                break;
        }
        return;
    }

    // ============================================================
    // Database Core
    // ============================================================
    private void formatDb() {
        // Resets db.dat to five one-byte records, each a single zero. That zero reads as an entry
        // count of 0, so right after formatting getUserItem, getStoreItem and getUserCharacter
        // find nothing, while loadUserInfo fails because the record is shorter than 1 +
        // userInfoSize bytes.
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile, true);
            int size = store.getNumRecords();
            byte[] sizeData = new byte[1];
            // An empty store gets its five records added; a store that already has exactly five
            // has each overwritten. Any other record count is only reported and the records stay
            // as they are.
            if (size == 0) {
                for (int i = 0; i < 5; i++) {
                    store.addRecord(sizeData, 0, 1);
                }

            } else if (size == 5) {
                for (int i = 0; i < 5; i++) {
                    // setRecord needs existing ids, so this loop relies on the five records
                    // carrying ids 1 to 5.
                    store.setRecord(i + 1, sizeData, 0, 1);
                }

            } else {
                System.out.println("Format DB Error!");
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("FormatDBFile() error: ").append(dbFile).toString());
        }
    }

    /**
     * Replaces the whole of record 5 with count 36 and the 36 item templates: 1 + 86 * 36 = 3097
     * bytes.
     */
    private void initStoreItems() {
        int i;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile, false);
            // Room for the count byte plus one fixed-size slot per template; slot i starts at byte
            // 1 + i * 86, so slot 2 starts at 173.
            byte[] buffer = new byte[1 + storeItemRecordSize * 36];
            // Readers take data[0] as a signed byte, so entry counts must stay within 0 to 127 to
            // read back as the number written.
            buffer[0] = 36;
            for (i = 0; i < 36; i++) {
                Entry item = itemTemplates[i];
                byte[] itemData = itemToBytes(item);
                System.arraycopy(itemData,
                        0,
                        buffer,
                        1 + i * storeItemRecordSize,
                        storeItemRecordSize);
            }

            store.setRecord(RECORD_STORE_ITEMS, buffer, 0, 1 + storeItemRecordSize * 36);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("BuyItemInit() error: ").append(dbFile).toString());
        }
    }

    /**
     * Record 4 gets count 6 followed by the six character templates: 1 + 150 * 6 = 901 bytes.
     */
    private void initStoreChars() {
        int i;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile, false);
            byte[] buffer = new byte[1 + storeCharRecordSize * 6];
            buffer[0] = 6;
            for (i = 0; i < 6; i++) {
                Config chara = charTemplates[i];
                byte[] buf = charToBytes(chara);
                System.arraycopy(buf,
                        0,
                        buffer,
                        1 + i * storeCharRecordSize,
                        storeCharRecordSize);
            }

            store.setRecord(RECORD_STORE_CHARS, buffer, 0, 1 + storeCharRecordSize * 6);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("BuyCharInit() error: ").append(dbFile).toString());
        }
    }

    /**
     * Record 3 gets a single entry, the serialized itemTemplates[0]: 1 + 86 = 87 bytes in all.
     */
    private void initUserItems() {
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile, false);
            byte[] buffer = new byte[1 + itemRecordSize];
            buffer[0] = 1;
            byte[] itemData = getUserItemsBytes();
            System.arraycopy(itemData,
                    0,
                    buffer,
                    1,
                    itemRecordSize);
            store.setRecord(RECORD_USER_ITEMS, buffer, 0, 1 + itemRecordSize);
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("UserItemInit() error: ").append(dbFile).toString());
        }
    }

    private byte[] getUserItemsBytes() {
        return itemToBytes(itemTemplates[0]);
    }

    /**
     * Builds one item as 86 bytes: the type letter at byte 0, fifteen big-endian ints in bytes 1
     * to 60, the name in bytes 61 to 81 ending with the terminator, and unique in bytes 82 to 85.
     * bytesToItem reads the same offsets, so a field added or moved must change both methods and
     * itemRecordSize.
     */
    private byte[] itemToBytes(Entry item) {
        byte[] buffer = new byte[itemRecordSize];
        int offset = 0;
        char[] codeChars = new char[1];
        codeChars[0] = item.type;
        // Only byte 0 is reserved for the type, so the letter must encode to a single byte in the
        // platform's default charset.
        putChars(buffer,
                offset,
                codeChars);
        offset++;
        putInt(buffer,
                offset,
                item.code);
        offset += 4;

        putInt(buffer,
                offset,
                item.category);
        offset += 4;

        putInt(buffer,
                offset,
                item.purchased);
        offset += 4;

        putInt(buffer,
                offset,
                item.agilityCost);
        offset += 4;

        putInt(buffer,
                offset,
                item.tacticBonus);
        offset += 4;

        putInt(buffer,
                offset,
                item.hpBonus);
        offset += 4;

        putInt(buffer,
                offset,
                item.defenseBonus);
        offset += 4;

        putInt(buffer,
                offset,
                item.speedBonus);
        offset += 4;

        putInt(buffer,
                offset,
                item.dodgeBonus);
        offset += 4;

        putInt(buffer,
                offset,
                item.evasionBonus);
        offset += 4;

        putInt(buffer,
                offset,
                item.attackBonus);
        offset += 4;

        putInt(buffer,
                offset,
                item.accuracyBonus);
        offset += 4;

        putInt(buffer,
                offset,
                item.price);
        offset += 4;

        putInt(buffer,
                offset,
                item.heroId);
        offset += 4;

        putInt(buffer,
                offset,
                item.sellable);
        offset += 4;

        // A name whose UTF-8 form is 21 bytes or longer is not written; putString's false result
        // is not checked here, so the field stays zero and later reads back as the text "null".
        putString(buffer,
                offset,
                21,
                item.name);
        offset += 21;

        putInt(buffer,
                offset,
                item.unique);
        return buffer;
    }

    /**
     * Reads the itemToBytes layout back into a new Entry; the array must hold at least 86 bytes.
     */
    private Entry bytesToItem(byte[] bytes) {
        Entry item = new Entry();
        int offset = 0;
        // One byte is decoded with the default charset and the first char of the result becomes
        // the type letter.
        char[] codeValue = getChars(bytes,
                offset,
                1);
        item.type = codeValue[0];
        offset++;
        item.code = getInt(bytes,
                offset);
        offset += 4;

        item.category = getInt(bytes,
                offset);
        offset += 4;

        item.purchased = getInt(bytes,
                offset);
        offset += 4;

        item.agilityCost = getInt(bytes,
                offset);
        offset += 4;

        item.tacticBonus = getInt(bytes,
                offset);
        offset += 4;

        item.hpBonus = getInt(bytes,
                offset);
        offset += 4;

        item.defenseBonus = getInt(bytes,
                offset);
        offset += 4;

        item.speedBonus = getInt(bytes,
                offset);
        offset += 4;

        item.dodgeBonus = getInt(bytes,
                offset);
        offset += 4;

        item.evasionBonus = getInt(bytes,
                offset);
        offset += 4;

        item.attackBonus = getInt(bytes,
                offset);
        offset += 4;

        item.accuracyBonus = getInt(bytes,
                offset);
        offset += 4;
        item.price = getInt(bytes,
                offset);
        offset += 4;

        item.heroId = getInt(bytes,
                offset);
        offset += 4;

        item.sellable = getInt(bytes,
                offset);
        offset += 4;

        item.name = getString(bytes,
                offset,
                21);
        offset += 21;

        item.unique = getInt(bytes,
                offset);
        return item;
    }

    /**
     * Record 2 becomes count 3 followed by charTemplates[0], [1] and [2]: 1 + 150 * 3 = 451 bytes.
     * The loop bound is read back from buffer[0], so that count and the buffer size must change
     * together.
     */
    private void initUserChars() {
        int charStart = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile, false);
            byte[] buffer = new byte[1 + charRecordSize * 3];
            buffer[0] = 3;
            for (int i = 0; i < buffer[0]; i++) {
                byte[] chara = charTemplateBytes(i);
                System.arraycopy(chara,
                        0,
                        buffer,
                        1 + charStart,
                        charRecordSize);
                charStart += charRecordSize;
            }
            store.setRecord(RECORD_USER_CHARS, buffer, 0, 1 + charRecordSize * 3);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("UserCharacterInit() error: ").append(dbFile).toString());
        }
    }

    private byte[] charTemplateBytes(int i) {
        return charToBytes(charTemplates[i]);
    }

    /**
     * Packs one character into 150 bytes: 22 ints in bytes 0 to 87, name in 88 to 108, special in
     * 109 to 121, then 7 ints in 122 to 149. The name must encode to at most 20 UTF-8 bytes and
     * special to at most 12, leaving room for the terminator; otherwise that field is left blank
     * and reads back as "null".
     */
    private byte[] charToBytes(Config chara) {
        byte[] buffer = new byte[charRecordSize];
        int offset = 0;
        putInt(buffer,
                offset,
                chara.job);
        offset += 4;

        putInt(buffer,
                offset,
                chara.width);
        offset += 4;

        putInt(buffer,
                offset,
                chara.damage);
        offset += 4;

        putInt(buffer,
                offset,
                chara.xOffset);
        offset += 4;

        putInt(buffer,
                offset,
                chara.yOffset);
        offset += 4;

        putInt(buffer,
                offset,
                chara.maxHp);
        offset += 4;

        putInt(buffer, offset, chara.maxMp);
        offset += 4;

        putInt(buffer, offset, chara.horse);
        offset += 4;

        putInt(buffer,
                offset,
                chara.tactic);
        offset += 4;

        putInt(buffer,
                offset,
                chara.hp);
        offset += 4;

        putInt(buffer,
                offset,
                chara.mp);
        offset += 4;

        putInt(buffer,
                offset,
                chara.startMode);
        offset += 4;

        putInt(buffer,
                offset,
                chara.weapon);
        offset += 4;

        putInt(buffer,
                offset,
                chara.accessory);
        offset += 4;

        putInt(buffer,
                offset,
                chara.reach);
        offset += 4;

        putInt(buffer,
                offset,
                chara.steps);
        offset += 4;

        putInt(buffer,
                offset,
                chara.fallSpeed);
        offset += 4;

        putInt(buffer,
                offset,
                chara.tolerance);
        offset += 4;

        putInt(buffer,
                offset,
                chara.scrollSpeed);
        offset += 4;

        putInt(buffer,
                offset,
                chara.price);
        offset += 4;

        putInt(buffer,
                offset,
                chara.gear);
        offset += 4;

        putInt(buffer,
                offset,
                chara.owned);
        offset += 4;

        putString(buffer,
                offset,
                21,
                chara.name);
        offset += 21;

        putString(buffer,
                offset,
                13,
                chara.special);
        offset += 13;

        putInt(buffer,
                offset,
                chara.mask);
        offset += 4;

        putInt(buffer,
                offset,
                chara.powerLevel);
        offset += 4;

        putInt(buffer,
                offset,
                chara.accuracy);
        offset += 4;

        putInt(buffer,
                offset,
                chara.gap);
        offset += 4;

        putInt(buffer,
                offset,
                chara.agility);
        offset += 4;

        putInt(buffer,
                offset,
                chara.dodge);
        offset += 4;

        putInt(buffer,
                offset,
                chara.defense);
        return buffer;
    }

    /**
     * Reads the 150-byte layout back into a new Config. job, the first int, is the key that
     * getUserCharacter, loadLiveChars, saveUserChar and saveStoreChar compare.
     */
    private Config bytesToChar(byte[] bytes) {
        Config chara = new Config();
        int offset = 0;
        chara.job = getInt(bytes,
                offset);
        offset += 4;

        chara.width = getInt(bytes,
                offset);
        offset += 4;

        chara.damage = getInt(bytes,
                offset);
        offset += 4;

        chara.xOffset = getInt(bytes,
                offset);
        offset += 4;

        chara.yOffset = getInt(bytes,
                offset);
        offset += 4;

        chara.maxHp = getInt(bytes,
                offset);
        offset += 4;

        chara.maxMp = getInt(bytes,
                offset);
        offset += 4;

        chara.horse = getInt(bytes,
                offset);
        offset += 4;

        chara.tactic = getInt(bytes,
                offset);
        offset += 4;

        chara.hp = getInt(bytes,
                offset);
        offset += 4;

        chara.mp = getInt(bytes,
                offset);
        offset += 4;

        chara.startMode = getInt(bytes,
                offset);
        offset += 4;

        chara.weapon = getInt(bytes,
                offset);
        offset += 4;

        chara.accessory = getInt(bytes,
                offset);
        offset += 4;

        chara.reach = getInt(bytes,
                offset);
        offset += 4;

        chara.steps = getInt(bytes,
                offset);
        offset += 4;

        chara.fallSpeed = getInt(bytes,
                offset);
        offset += 4;

        chara.tolerance = getInt(bytes,
                offset);
        offset += 4;

        chara.scrollSpeed = getInt(bytes,
                offset);
        offset += 4;

        chara.price = getInt(bytes,
                offset);
        offset += 4;

        chara.gear = getInt(bytes,
                offset);
        offset += 4;

        chara.owned = getInt(bytes,
                offset);
        offset += 4;

        chara.name = getString(bytes,
                offset,
                21);
        offset += 21;

        chara.special = getString(bytes,
                offset,
                13);
        offset += 13;

        chara.mask = getInt(bytes,
                offset);
        offset += 4;

        chara.powerLevel = getInt(bytes,
                offset);
        offset += 4;

        chara.accuracy = getInt(bytes,
                offset);
        offset += 4;

        chara.gap = getInt(bytes,
                offset);
        offset += 4;

        chara.agility = getInt(bytes,
                offset);
        offset += 4;

        chara.dodge = getInt(bytes,
                offset);
        offset += 4;

        chara.defense = getInt(bytes,
                offset);
        return chara;
    }

    /**
     * Record 1 becomes count 1 plus 221 bytes of reset user info. resetUserInfo also changes the
     * shared userInfo object and the best scores, so this clears progress in memory as well as on
     * disk.
     */
    private void initUserInfo() {
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile, false);
            byte[] buffer = new byte[1 + userInfoSize];
            buffer[0] = 1;
            byte[] userInfoData = resetUserInfo();
            System.arraycopy(userInfoData,
                    0,
                    buffer,
                    1,
                    userInfoSize);
            store.setRecord(RECORD_USER_INFO, buffer, 0, 1 + userInfoSize);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("UserInfoInit() error: ").append(dbFile).toString());
        }
    }

    /**
     * Puts the shared userInfo back to a new-game state and returns its serialized bytes.
     */
    private byte[] resetUserInfo() {
        userInfo.level = 0;
        userInfo.round = 0;
        userInfo.slotCount = 0;
        userInfo.score = 0;
        userInfo.combo = 0;
        // The arrays are cleared element by element rather than replaced, so their lengths, and
        // with them the serialized size, stay unchanged.
        for (int i = 0, j = userInfo.itemCounts.length; i < j; i++) {
            userInfo.itemCounts[i] = 0;
        }
        // Starting gold depends on MainCanvas.battlePaused at the moment of the reset: 500000 when
        // it is true, 5000 otherwise.
        if (MainCanvas.battlePaused) {
            userInfo.gold = 500000;
        } else {
            userInfo.gold = 5000;
        }
        // partySize starts at 3, the same number of characters initUserChars writes into record 2.
        userInfo.partySize = 3;
        userInfo.lives = 0;
        userInfo.hits = 0;
        userInfo.cleared = false;
        userInfo.maxCombo = 0;
        userInfo.shield = 0;
        userInfo.armor = 0;
        userInfo.bonus = 0;
        userInfo.tries = 0;
        userInfo.extra = 0;
        userInfo.kills = 0;
        for (int i = 0, j = userInfo.ownedWeapons.length; i < j; i++) {
            userInfo.ownedWeapons[i] = 0;
        }
        for (int i = 0, j = userInfo.ownedArmor.length; i < j; i++) {
            userInfo.ownedArmor[i] = 0;
        }
        userInfo.rank = 0;
        // timer is the only scalar here not set to zero; it starts at 3000.
        userInfo.timer = 3000;
        for (int i = 0, j = userInfo.counters.length; i < j; i++) {
            userInfo.counters[i] = 0;
        }
        userInfo.energy = 0;
        userInfo.ticks = 0;
        userInfo.turns = 0;
        userInfo.mode = 0;
        userInfo.heroId = 0;
        userInfo.cursor = 0;
        userInfo.page = 0;
        // Runs after score, combo, lives, hits and bonus were zeroed, so it also zeroes
        // bestScores[0] to bestScores[4].
        keepBestScores(false);
        return userInfoToBytes(userInfo);
    }

    /**
     * The fixed part before the arrays is three ints (bytes 0 to 11), the cleared flag at byte 12
     * and fifteen ints (13 to 72); the arrays start at byte 73 and seven ints follow them. With
     * 101 fixed bytes, the four arrays together may hold at most (221 - 101) / 4 = 30 ints, or
     * putInt runs past the 221-byte buffer and the save ends in its catch block.
     */
    private byte[] userInfoToBytes(Status info) {
        byte[] buffer = new byte[userInfoSize];
        int offset = 0;
        putInt(buffer, offset, info.level);
        offset += 4;

        putInt(buffer,
                offset,
                info.round);
        offset += 4;

        putInt(buffer,
                offset,
                info.slotCount);
        offset += 4;

        // The flag takes a single byte, so every later field sits at an odd offset;
        // bytesToUserInfo must also advance by one here.
        putBoolean(buffer,
                offset,
                info.cleared);
        offset++;
        putInt(buffer,
                offset,
                info.score);
        offset += 4;

        putInt(buffer,
                offset,
                info.combo);
        offset += 4;

        putInt(buffer,
                offset,
                info.lives);
        offset += 4;

        putInt(buffer,
                offset,
                info.partySize);
        offset += 4;

        putInt(buffer,
                offset,
                info.hits);
        offset += 4;

        putInt(buffer,
                offset,
                info.maxCombo);
        offset += 4;

        putInt(buffer,
                offset,
                info.shield);
        offset += 4;

        putInt(buffer,
                offset,
                info.armor);
        offset += 4;

        putInt(buffer,
                offset,
                info.bonus);
        offset += 4;

        putInt(buffer,
                offset,
                info.tries);
        offset += 4;

        putInt(buffer,
                offset,
                info.extra);
        offset += 4;

        putInt(buffer,
                offset,
                info.kills);
        offset += 4;

        putInt(buffer,
                offset,
                info.gold);
        offset += 4;

        putInt(buffer,
                offset,
                info.rank);
        offset += 4;

        putInt(buffer,
                offset,
                info.timer);
        offset += 4;

        // The arrays are written in this order: counters, itemCounts, ownedWeapons, ownedArmor.
        // bytesToUserInfo reads them back in the same order and at the lengths of a fresh Status.
        for (int i = 0, j = info.counters.length; i < j; i++) {
            putInt(buffer,
                    offset,
                    info.counters[i]);
            offset += 4;
        }

        for (int i = 0, j = info.itemCounts.length; i < j; i++) {
            putInt(buffer,
                    offset,
                    info.itemCounts[i]);
            offset += 4;
        }

        for (int i = 0, j = info.ownedWeapons.length; i < j; i++) {
            putInt(buffer,
                    offset,
                    info.ownedWeapons[i]);
            offset += 4;
        }

        for (int i = 0, j = info.ownedArmor.length; i < j; i++) {
            putInt(buffer,
                    offset,
                    info.ownedArmor[i]);
            offset += 4;
        }

        putInt(buffer,
                offset,
                info.energy);
        offset += 4;

        putInt(buffer,
                offset,
                info.ticks);
        offset += 4;

        putInt(buffer,
                offset,
                info.turns);
        offset += 4;

        putInt(buffer,
                offset,
                info.mode);
        offset += 4;

        putInt(buffer,
                offset,
                info.heroId);
        offset += 4;

        putInt(buffer,
                offset,
                info.cursor);
        offset += 4;

        putInt(buffer,
                offset,
                info.page);
        offset += 4;

        return buffer;
    }

    /**
     * Builds a new Status and fills it in the order userInfoToBytes wrote; the input must be at
     * least 221 bytes, which loadUserInfo guarantees by copying exactly that many.
     */
    private Status bytesToUserInfo(byte[] bytes) {
        Status info = new Status();
        int offset = 0;
        info.level = getInt(bytes,
                offset);
        offset += 4;

        info.round = getInt(bytes,
                offset);
        offset += 4;

        info.slotCount = getInt(bytes,
                offset);
        offset += 4;

        // A byte other than 0 or 1 is reported by getBoolean and read as false.
        info.cleared = getBoolean(bytes,
                offset);
        offset++;
        info.score = getInt(bytes,
                offset);
        offset += 4;

        info.combo = getInt(bytes,
                offset);
        offset += 4;

        info.lives = getInt(bytes,
                offset);
        offset += 4;

        info.partySize = getInt(bytes,
                offset);
        offset += 4;

        info.hits = getInt(bytes,
                offset);
        offset += 4;

        info.maxCombo = getInt(bytes,
                offset);
        offset += 4;

        info.shield = getInt(bytes,
                offset);
        offset += 4;

        info.armor = getInt(bytes,
                offset);
        offset += 4;

        info.bonus = getInt(bytes,
                offset);
        offset += 4;

        info.tries = getInt(bytes,
                offset);
        offset += 4;

        info.extra = getInt(bytes,
                offset);
        offset += 4;

        info.kills = getInt(bytes,
                offset);
        offset += 4;

        info.gold =
                getInt(bytes,
                offset);
        offset += 4;

        info.rank =
                getInt(bytes,
                offset);
        offset += 4;

        info.timer =
                getInt(bytes,
                offset);
        offset += 4;

        for (int i = 0, j = info.counters.length; i < j; i++) {
            info.counters[i] =
                    getInt(bytes,
                    offset);
            offset += 4;
        }

        for (int i = 0, j = info.itemCounts.length; i < j; i++) {
            info.itemCounts[i] =
                    getInt(bytes,
                    offset);
            offset += 4;
        }

        for (int i = 0, j = info.ownedWeapons.length; i < j; i++) {
            info.ownedWeapons[i] =
                    getInt(bytes,
                    offset);
            offset += 4;
        }

        for (int i = 0, j = info.ownedArmor.length; i < j; i++) {
            info.ownedArmor[i] =
                    getInt(bytes,
                    offset);
            offset += 4;
        }

        info.energy =
                getInt(bytes,
                offset);
        offset += 4;

        info.ticks =
                getInt(bytes,
                offset);
        offset += 4;

        info.turns =
                getInt(bytes,
                offset);
        offset += 4;

        info.mode =
                getInt(bytes,
                offset);
        offset += 4;

        info.heroId =
                getInt(bytes,
                offset);
        offset += 4;

        info.cursor =
                getInt(bytes,
                offset);
        offset += 4;

        info.page =
                getInt(bytes,
                offset);
        offset += 4;
        return info;
    }

    // ============================================================
    // Serialization Helpers
    // ============================================================
    public static void putBoolean(byte[] bytes, int index, boolean value) {
        // true is stored as 1 and false as 0, the only two values getBoolean accepts.
        if (value) {
            bytes[index] = 1;
            return;
        } else {
            bytes[index] = 0;
            return;
        }

    }

    /**
     * Any other byte value prints an error and yields false instead of throwing, so a damaged flag
     * does not stop the load.
     */
    public static boolean getBoolean(byte[] bytes, int index) {
        byte value = bytes[index];
        if (value == 1) {
            return true;
        } else if (value == 0) {
            return false;

        } else {
            System.out.println("GetBoolean Error: Invalid Value");
        }
        return false;
    }

    /**
     * Maps a signed byte to 0 to 255: -1 becomes 255, -128 becomes 128, and non-negative values
     * pass through unchanged.
     */
    public static int unsignedByte(byte value) {
        return (value < 0) ?
                (value + 256) : value;
    }

    /**
     * Big-endian 16-bit read kept signed: bytes FF FE give -2, whereas getUnsignedShort gives
     * 65534 for the same bytes.
     */
    public static short getShort(byte[] bytes, int index) {
        return (short) (((bytes[index + 0] & 0xFF) << 8) | (bytes[index + 1] & 0xFF));
    }

    /**
     * Big-endian write into index to index + 3. Example: 5000 is 0x00001388 and is stored as 00 00
     * 13 88. The signed shift of the top byte does no harm, because the cast keeps only the low
     * eight bits.
     */
    public static void putInt(byte[] bytes, int index, int value) {
        bytes[index + 0] = (byte) ((value & 0xFF000000) >> 24);
        bytes[index + 1] = (byte) ((value & 0x00FF0000) >> 16);
        bytes[index + 2] = (byte) ((value & 0x0000FF00) >> 8);
        bytes[index + 3] = (byte) ((value & 0x000000FF) >> 0);
    }

    /**
     * Writes only the low 16 bits, high byte first; higher bits are dropped, so 70000 (0x11170) is
     * stored as 11 70.
     */
    public static void putShort(byte[] bytes, int index, int value) {
        bytes[index + 0] = (byte) ((value & 0x0000FF00) >> 8);
        bytes[index + 1] = (byte) ((value & 0x000000FF) >> 0);
    }

    /**
     * Each byte is masked with 0xFF before shifting so that sign extension of negative bytes
     * cannot leak into higher bits; 00 00 13 88 gives back 5000 and FF FF FF FF gives -1.
     */
    public static int getInt(byte[] bytes, int index) {
        return ((bytes[index + 0] & 0xFF) << 24) | ((bytes[index + 1] & 0xFF) << 16) | ((bytes[index + 2] & 0xFF) << 8) | (bytes[index + 3] & 0xFF);
    }

    /**
     * Returns 0 to 65535 as an int; bytes 01 00 give 256.
     */
    public static int getUnsignedShort(byte[] data, int index) {
        return ((data[index + 0] & 0xFF) << 8) | (data[index + 1] & 0xFF);
    }

    /**
     * Same big-endian order as putInt, but into a new four-byte array.
     */
    public static byte[] intToBytes(int value) {
        byte[] data = new byte[4];
        data[3] = (byte) ((value & 0x000000FF) >> 0);
        data[2] = (byte) ((value & 0x0000FF00) >> 8);
        data[1] = (byte) ((value & 0x00FF0000) >> 16);
        data[0] = (byte) ((value & 0xFF000000) >> 24);
        return data;
    }

    /**
     * Encodes with the platform's default charset and copies every resulting byte, so the caller
     * must leave room for however many bytes that produces.
     */
    public static void putChars(byte[] bytes, int index, char[] chars) {
        byte[] encoded = new String(chars).getBytes();
        for (int i = 0, j = encoded.length; i < j; i++) {
            bytes[index + i] = encoded[i];
        }
    }

    /**
     * Decodes exactly length bytes with the default charset; the result can have fewer chars than
     * length when several bytes form one character.
     */
    public static char[] getChars(byte[] data, int index, int length) {
        byte[] targetBytes = new byte[length];
        for (int i = 0; i < targetBytes.length; i++) {
            targetBytes[i] = data[index + i];
        }

        return new String(targetBytes).toCharArray();
    }

    // ============================================================
    // Configuration
    // ============================================================
    public boolean loadConfig() {
        // Fills userConfig from record 1 of config.dat and returns true on success. A record
        // shorter than 16 bytes, such as the one-byte record formatConfig adds, makes getInt
        // throw, and the method returns false.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(configFile, false);
            byte[] data = store.getRecord(1);
            userConfig = bytesToConfig(data);
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("file open error: ").append(configFile).toString());
            return false;
        } finally {
            try {
                // Runs on success and failure alike; when the open failed, store is still null,
                // and the exception that follows is swallowed by the empty catch.
                store.closeRecordStore();
            } catch (Exception exception) {
            }
        }
        return true;
    }

    /**
     * Overwrites record 1 with 16 bytes; both the store and that record must already exist,
     * because opening here does not create anything.
     */
    public void saveConfig() {
        try {
            RecordStore store = RecordStore.openRecordStore(configFile, false);
            byte[] data = configToBytes(userConfig);
            store.setRecord(1, data, 0, configRecordSize);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("SetDBConfig: ").append(configFile).toString());
        }
    }

    /**
     * Creates config.dat if needed and appends a one-byte zero record. Every call adds another
     * record, while loadConfig and saveConfig use only record 1, which on a new store is the one
     * the first call adds.
     */
    public void formatConfig() {
        try {
            RecordStore store = RecordStore.openRecordStore(configFile, true);
            byte[] zeros = new byte[1];
            zeros[0] = 0;
            store.addRecord(zeros, 0, 1);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("FormatConfig(): ").append(configFile).toString());
        }
    }

    /**
     * Writes into the shared userConfig rather than a new Pair and returns that same object;
     * volume, soundEnabled, score and level sit at offsets 0, 4, 8 and 12.
     */
    private Pair bytesToConfig(byte[] bytes) {
        int offset = 0;
        userConfig.volume = getInt(bytes,
                offset);
        offset += 4;

        userConfig.soundEnabled = getInt(bytes,
                offset);
        offset += 4;

        userConfig.score = getInt(bytes,
                offset);
        offset += 4;

        userConfig.level = getInt(bytes,
                offset);
        return userConfig;
    }

    /**
     * Serializes the shared userConfig in the same four-int order; the 16-byte result matches
     * configRecordSize.
     */
    private byte[] configToBytes(Pair pair) {
        byte[] buffer = new byte[configRecordSize];
        int offset = 0;
        putInt(buffer,
                offset,
                userConfig.volume);
        offset += 4;

        putInt(buffer,
                offset,
                userConfig.soundEnabled);
        offset += 4;

        putInt(buffer,
                offset,
                userConfig.score);
        offset += 4;

        putInt(buffer,
                offset,
                userConfig.level);
        return buffer;
    }

    // ============================================================
    // User Info
    // ============================================================
    public boolean loadUserInfo() {
        // Decodes record 1 into a new userInfo and copies its five best-score ints into
        // PlayerStats.bestScores. The result is true whenever no exception occurred, because
        // bytesToUserInfo always returns an object.
        int offset = 1;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile, false);
            byte[] data = store.getRecord(RECORD_USER_INFO);
            byte[] buffer = new byte[userInfoSize];
            // Offset 1 skips the count byte. A record shorter than 222 bytes makes this copy
            // throw, which is how a formatted but never written record ends up returning false.
            System.arraycopy(data,
                    offset,
                    buffer,
                    0,
                    userInfoSize);
            userInfo = bytesToUserInfo(buffer);
            // Best scores are taken from the freshly decoded object, so they always match what
            // record 1 held.
            keepBestScores(false);
            store.closeRecordStore();
            return userInfo != null;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("GetDBUserInfo()").append(ex).toString());
            return false;
        }
    }

    /**
     * Scans record 2 entry by entry and returns the first character whose job equals id, decoded
     * fresh; null when none matches or the read fails. Entry i starts at 1 + i * 150, so the third
     * starts at byte 301.
     */
    public Config getUserCharacter(int id) {
        int offset = 1;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile,
                    false);
            byte[] data = store.getRecord(RECORD_USER_CHARS);
            // The count byte is widened from a signed byte; initUserChars writes 3 and each append
            // in saveUserChar raises it by one.
            int count = data[0];
            byte[] buffer = new byte[charRecordSize];
            for (int i = 0; i < count; i++) {
                System.arraycopy(data,
                        offset + i * charRecordSize,
                        buffer,
                        0,
                        charRecordSize);
                Config chara = bytesToChar(buffer);
                // With duplicate job values the first stored entry wins.
                if (chara.job == id) {
                    store.closeRecordStore();
                    return chara;
                }
            }

            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("GetDBUserCharacter()").append(exception).toString());
            return null;
        }
        return null;
    }

    // ============================================================
    // User Inventory / Items
    // ============================================================
    public Entry getUserItem(int id) {
        // Linear search of record 3 by item code; entry i starts at 1 + i * 86, so the second sits
        // at byte 87. Returns a new Entry, or null when no code matches or the read fails.
        int offset = 1;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile,
                    false);
            byte[] data = store.getRecord(RECORD_USER_ITEMS);
            int count = data[0];
            byte[] buffer = new byte[itemRecordSize];
            for (int i = 0; i < count; i++) {
                System.arraycopy(data,
                        offset + i * itemRecordSize,
                        buffer,
                        0,
                        itemRecordSize);
                Entry item = bytesToItem(buffer);
                if (item.code == id) {
                    store.closeRecordStore();
                    return item;
                }
            }

            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("GetDBUserItem()").append(exception).toString());
            return null;
        }
        return null;
    }

    /**
     * Same search over record 5, the store's items, keyed on item code.
     */
    public Entry getStoreItem(int id) {
        int startPos = 1;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile,
                    false);
            byte[] data = store.getRecord(RECORD_STORE_ITEMS);
            int count = data[0];
            byte[] itemData = new byte[storeItemRecordSize];
            for (int index = 0; index < count; index++) {
                System.arraycopy(data,
                        startPos + index * storeItemRecordSize,
                        itemData,
                        0,
                        storeItemRecordSize);
                Entry item = bytesToItem(itemData);
                if (item.code == id) {
                    store.closeRecordStore();
                    return item;
                }
            }

            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("GetDBStoreItem()").append(exception).toString());
            return null;
        }
        return null;
    }

    // Collects store items of the given code into filteredItems; always returns null
    public Entry filterItemsByCode(char code) {
        // Walks the store items in record order, so filteredItems keeps that order.
        int startPos = 1;
        int filteredIndex = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile,
                    false);
            byte[] data = store.getRecord(RECORD_STORE_ITEMS);
            int count = data[0];
            byte[] itemData = new byte[storeItemRecordSize];
            for (int index = 0; index < count; index++) {
                System.arraycopy(data,
                        startPos + index * storeItemRecordSize,
                        itemData,
                        0,
                        storeItemRecordSize);
                Entry item = bytesToItem(itemData);
                if (item.type != code) {
                    continue;
                }
                // Items with purchased == 1, and the item with id 27, are left out even when their
                // code matches. filteredItems holds 26 entries, so at most 26 items may pass this
                // test.
                if (item.purchased != 1 &&
                        item.code != 27) {
                    filteredItems[filteredIndex++] = item;
                }
            }

            // filteredCount is updated only when the whole scan succeeded; after a caught
            // exception it keeps its earlier value.
            filteredCount = filteredIndex;
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("GetDBCmdFromItem()").append(exception).toString());
            return null;
        }
        return null;
    }

    /**
     * Decodes every entry of record 4 into storeChars in stored order, starting at index 0.
     */
    public void loadStoreChars() {
        int startPos = 1;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile,
                    false);
            byte[] data = store.getRecord(RECORD_STORE_CHARS);
            int count = data[0];
            byte[] charData = new byte[storeCharRecordSize];
            for (int index = 0; index < count; index++) {
                System.arraycopy(data,
                        startPos + index * storeCharRecordSize,
                        charData,
                        0,
                        storeCharRecordSize);
                Config chara = bytesToChar(charData);
                // Overwrites whatever an earlier load left at this index.
                storeChars[index] = chara;
            }

            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("GetDBStoreChar()").append(exception).toString());
            return;
        }
    }

    /**
     * Reads the user's characters from record 2 into the same storeChars array that loadStoreChars
     * fills, replacing store entries at the same indexes.
     */
    public void loadUserChars() {
        int startPos = 1;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile,
                    false);
            byte[] data = store.getRecord(RECORD_USER_CHARS);
            int count = data[0];
            byte[] charData = new byte[charRecordSize];
            for (int index = 0; index < count; index++) {
                System.arraycopy(data,
                        startPos + index * charRecordSize,
                        charData,
                        0,
                        charRecordSize);
                Config chara = bytesToChar(charData);
                storeChars[index] = chara;
            }

            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("GetDBUserTotalChar()").append(exception).toString());
            return;
        }
    }

    /**
     * Like loadUserChars, but keeps only some characters and reports how many it kept.
     */
    public void loadLiveChars(int excludedId) {
        int startPos = 1;
        int activeIndex = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile,
                    false);
            byte[] data = store.getRecord(RECORD_USER_CHARS);
            int count = data[0];
            byte[] charData = new byte[charRecordSize];
            for (int index = 0; index < count; index++) {
                System.arraycopy(data,
                        startPos + index * charRecordSize,
                        charData,
                        0,
                        charRecordSize);
                Config chara = bytesToChar(charData);
                // Characters with hp 0 or below are skipped, and so is the one whose id
                // equals excludedId. The ones that remain are packed from index 0, and
                // storeChars holds 6 of them.
                if (chara.hp <= 0 ||
                        chara.job == excludedId) {
                    continue;
                }
                storeChars[activeIndex++] = chara;
            }

            // setPhase receives the number of characters kept; with three stored, one of them at
            // hp 0 and none whose job equals excludedId, it receives 2.
            game.getBattleController().setPhase(activeIndex);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("GetDBUserLiveChar()").append(exception).toString());
            return;
        }
    }

    /**
     * Overwrites record 1 with count 1 and the 221 bytes of the shared userInfo.
     */
    public void saveUserInfo() {
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile, false);
            byte[] buffer = new byte[1 + userInfoSize];
            buffer[0] = 1;
            // Must run before userInfoToBytes, so that the current best scores are part of the
            // bytes written.
            keepBestScores(true);
            byte[] userData = userInfoToBytes(userInfo);
            System.arraycopy(userData,
                    0,
                    buffer,
                    1,
                    userInfoSize);
            store.setRecord(RECORD_USER_INFO, buffer, 0, 1 + userInfoSize);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("SetDBUserInfo: ").append(dbFile).toString());
            return;
        }
    }

    // Replaces the item with the same id, or appends it
    public void saveUserItem(Entry item) {
        // Keyed on item code. A match is overwritten in place and the record is written back at
        // its current size; otherwise the count goes up by one and the item is appended. Example:
        // with one stored item the record is 87 bytes and grows to 1 + 2 * 86 = 173.
        int startPos = 1;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile,
                    false);
            byte[] data = store.getRecord(RECORD_USER_ITEMS);
            int count = data[0];
            byte[] itemData = new byte[itemRecordSize];
            for (int index = 0; index < count; index++) {
                System.arraycopy(data,
                        startPos + index * itemRecordSize,
                        itemData,
                        0,
                        itemRecordSize);
                Entry existing = bytesToItem(itemData);
                // Only the code is compared; every other field of the stored entry is replaced by
                // the incoming item.
                if (existing.code == item.code) {
                    byte[] buffer = itemToBytes(item);
                    System.arraycopy(buffer,
                            0,
                            data,
                            startPos + index * itemRecordSize,
                            itemRecordSize);
                    // startPos + itemRecordSize * count is the full record length when the record
                    // holds exactly count entries, so the whole record is rewritten with only the
                    // matching slot changed.
                    store.setRecord(RECORD_USER_ITEMS,
                            data,
                            0,
                            startPos + itemRecordSize * count);
                    store.closeRecordStore();
                    return;
                }
            }

            // The count is raised in data before data is copied, so newData carries the new count
            // in its first byte.
            data[0] = (byte) (count + 1);
            byte[] newData = new byte[data.length + itemRecordSize];
            System.arraycopy(data,
                    0,
                    newData,
                    0,
                    data.length);
            byte[] buffer = itemToBytes(item);
            System.arraycopy(buffer,
                    0,
                    newData,
                    data.length,
                    itemRecordSize);
            // 1 + (count + 1) * 86 equals newData.length when the old record held exactly count
            // entries, so the appended slot is included.
            store.setRecord(RECORD_USER_ITEMS,
                    newData,
                    0,
                    startPos + (count + 1) * itemRecordSize);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("SetDBItemInfo(): ").append(dbFile).toString());
            return;
        }
    }

    /**
     * Same replace-or-append logic as saveUserItem, applied to record 5 with storeItemRecordSize
     * as the slot size.
     */
    void saveStoreItem(Entry item) {
        int startPos = 1;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile,
                    false);
            byte[] data = store.getRecord(RECORD_STORE_ITEMS);
            int count = data[0];
            byte[] itemData = new byte[storeItemRecordSize];
            for (int index = 0; index < count; index++) {
                System.arraycopy(data,
                        startPos + index * storeItemRecordSize,
                        itemData,
                        0,
                        storeItemRecordSize);
                Entry existing = bytesToItem(itemData);
                if (existing.code == item.code) {
                    byte[] buffer = itemToBytes(item);
                    System.arraycopy(buffer,
                            0,
                            data,
                            startPos + index * storeItemRecordSize,
                            storeItemRecordSize);
                    store.setRecord(RECORD_STORE_ITEMS,
                            data,
                            0,
                            startPos + storeItemRecordSize * count);
                    store.closeRecordStore();
                    return;
                }
            }

            data[0] = (byte) (count + 1);
            byte[] newData = new byte[data.length + storeItemRecordSize];
            System.arraycopy(data,
                    0,
                    newData,
                    0,
                    data.length);
            byte[] buffer = itemToBytes(item);
            System.arraycopy(buffer,
                    0,
                    newData,
                    data.length,
                    storeItemRecordSize);
            store.setRecord(RECORD_STORE_ITEMS,
                    newData,
                    0,
                    startPos + (count + 1) * storeItemRecordSize);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("SetDBStoreItemUpdate() ").append(dbFile).toString());
            return;
        }
    }

    // ============================================================
    // Roster Management
    // ============================================================
    public void saveUserChar(Config chara) {
        // Replace-or-append on record 2 keyed on job. Appending to the three-character starting
        // roster gives count 4 and 1 + 4 * 150 = 601 bytes.
        int startPos = 1;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile,
                    false);
            byte[] data = store.getRecord(RECORD_USER_CHARS);
            int count = data[0];
            byte[] charData = new byte[charRecordSize];
            for (int index = 0; index < count; index++) {
                System.arraycopy(data,
                        startPos + index * charRecordSize,
                        charData,
                        0,
                        charRecordSize);
                Config existing = bytesToChar(charData);
                // Only job is compared; the stored entry is replaced in full, hp and every other
                // field included.
                if (existing.job == chara.job) {
                    byte[] buffer = charToBytes(chara);
                    System.arraycopy(buffer,
                            0,
                            data,
                            startPos + index * charRecordSize,
                            charRecordSize);
                    store.setRecord(RECORD_USER_CHARS,
                            data,
                            0,
                            startPos + charRecordSize * count);
                    store.closeRecordStore();
                    return;
                }
            }

            data[0] = (byte) (count + 1);
            byte[] newData = new byte[data.length + charRecordSize];
            System.arraycopy(data,
                    0,
                    newData,
                    0,
                    data.length);
            byte[] buffer = charToBytes(chara);
            System.arraycopy(buffer,
                    0,
                    newData,
                    data.length,
                    charRecordSize);
            store.setRecord(RECORD_USER_CHARS,
                    newData,
                    0,
                    startPos + (count + 1) * charRecordSize);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("SetDBUserCharInfo(): ").append(dbFile).toString());
            return;
        }
    }

    /**
     * Replace-or-append on record 4 keyed on job, using storeCharRecordSize for slot offsets and
     * the appended slot.
     */
    void saveStoreChar(Config chara) {
        int startPos = 1;
        try {
            RecordStore store = RecordStore.openRecordStore(dbFile,
                    false);
            byte[] data = store.getRecord(RECORD_STORE_CHARS);
            int count = data[0];
            byte[] charData = new byte[storeCharRecordSize];
            for (int index = 0; index < count; index++) {
                System.arraycopy(data,
                        startPos + index * storeCharRecordSize,
                        charData,
                        0,
                        storeCharRecordSize);
                Config existing = bytesToChar(charData);
                if (existing.job == chara.job) {
                    byte[] buffer = charToBytes(chara);
                    System.arraycopy(buffer,
                            0,
                            data,
                            startPos + index * storeCharRecordSize,
                            storeCharRecordSize);
                    store.setRecord(RECORD_STORE_CHARS,
                            data,
                            0,
                            startPos + storeCharRecordSize * count);
                    store.closeRecordStore();
                    return;
                }
            }

            data[0] = (byte) (count + 1);
            byte[] newData = new byte[data.length + storeCharRecordSize];
            System.arraycopy(data,
                    0,
                    newData,
                    0,
                    data.length);
            byte[] buffer = charToBytes(chara);
            System.arraycopy(buffer,
                    0,
                    newData,
                    data.length,
                    storeCharRecordSize);
            store.setRecord(RECORD_STORE_CHARS,
                    newData,
                    0,
                    startPos + (count + 1) * storeCharRecordSize);
            store.closeRecordStore();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("SetDBStoreCharUpdate() ").append(dbFile).toString());
            return;
        }
    }

    public void init() {
    }

    /**
     * Builds the six character and 36 item templates. The values are passed positionally to the
     * Config and Entry constructors, whose parameter order need not follow the field order of
     * charToBytes or itemToBytes. Entries 0 to 43 of Strings.texts are used, so that array must
     * hold at least 44 elements.
     */
    private void initTemplates() {
        // Each character template takes two consecutive Strings.texts entries: 0 and 1 here, 2 and
        // 3 for the next, and so on up to 10 and 11.
        charTemplates[0] =
                new Config(1,
                50,
                21,
                30,
                45,
                6,
                90,
                0,
                0,
                6,
                90,
                1,
                1,
                0,
                20,
                5,
                3,
                5,
                2,
                0,
                0,
                1,
                Strings.texts[0],
                Strings.texts[1],
                0,
                0,
                0,
                0,
                0,
                0,
                0);

        charTemplates[1] =
                new Config(2,
                30,
                8,
                30,
                55,
                7,
                100,
                0,
                0,
                7,
                100,
                1,
                3,
                0,
                22,
                5,
                3,
                5,
                2,
                18000,
                0,
                1,
                Strings.texts[2],
                Strings.texts[3],
                0,
                0,
                0,
                2,
                0,
                0,
                0);

        charTemplates[2] =
                new Config(3,
                38,
                5,
                32,
                50,
                7,
                90,
                0,
                0,
                7,
                90,
                2,
                4,
                0,
                27,
                0,
                3,
                5,
                3,
                15000,
                0,
                1,
                Strings.texts[4],
                Strings.texts[5],
                0,
                0,
                0,
                2,
                0,
                0,
                0);

        charTemplates[3] =
                new Config(4,
                30,
                7,
                30,
                55,
                6,
                90,
                0,
                0,
                6,
                90,
                1,
                6,
                0,
                22,
                5,
                4,
                6,
                2,
                16000,
                0,
                0,
                Strings.texts[6],
                Strings.texts[7],
                0,
                0,
                0,
                3,
                0,
                0,
                0);

        charTemplates[4] =
                new Config(5,
                30,
                8,
                32,
                55,
                6,
                70,
                0,
                0,
                6,
                70,
                1,
                5,
                0,
                70,
                0,
                5,
                7,
                3,
                17000,
                0,
                0,
                Strings.texts[8],
                Strings.texts[9],
                0,
                0,
                0,
                4,
                0,
                0,
                0);

        charTemplates[5] =
                new Config(6,
                18,
                14,
                30,
                55,
                5,
                80,
                0,
                0,
                5,
                80,
                1,
                2,
                0,
                50,
                0,
                4,
                6,
                3,
                18000,
                0,
                0,
                Strings.texts[10],
                Strings.texts[11],
                0,
                0,
                0,
                5,
                0,
                0,
                0);

        // Item templates take one of the type letters as their first argument: 'W' for indices 0
        // to 17, 'A' for 18 to 25, 'R' for 26 to 30, 'X' for 31 and 'C' for 32 to 35. The second
        // argument runs from 1 to 36, the index plus one.
        itemTemplates[0] =
                new Entry('W',
                1,
                1,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                1,
                1,
                Strings.texts[12],
                0);

        itemTemplates[1] =
                new Entry('W',
                2,
                1,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                6,
                1,
                Strings.texts[13],
                0);

        itemTemplates[2] =
                new Entry('W',
                3,
                1,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                2,
                1,
                Strings.texts[14],
                0);

        itemTemplates[3] =
                new Entry('W',
                4,
                1,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                3,
                1,
                Strings.texts[15],
                0);

        itemTemplates[4] =
                new Entry('W',
                5,
                1,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                5,
                1,
                Strings.texts[16],
                0);

        itemTemplates[5] =
                new Entry('W',
                6,
                1,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                4,
                1,
                Strings.texts[17],
                0);

        itemTemplates[6] =
                new Entry('W',
                7,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                10,
                1,
                5300,
                1,
                0,
                Strings.texts[18],
                1);

        itemTemplates[7] =
                new Entry('W',
                8,
                2,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                15,
                2,
                8500,
                1,
                0,
                Strings.texts[19],
                1);

        itemTemplates[8] =
                new Entry('W',
                9,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                10,
                2,
                5300,
                2,
                0,
                Strings.texts[20],
                2);

        itemTemplates[9] =
                new Entry('W',
                10,
                2,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                15,
                3,
                8500,
                2,
                0,
                Strings.texts[21],
                2);

        itemTemplates[10] =
                new Entry('W',
                11,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                10,
                2,
                5300,
                3,
                0,
                Strings.texts[22],
                2);

        itemTemplates[11] =
                new Entry('W',
                12,
                2,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                15,
                3,
                8500,
                3,
                0,
                Strings.texts[23],
                2);

        itemTemplates[12] =
                new Entry('W',
                13,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                10,
                2,
                5350,
                6,
                0,
                Strings.texts[24],
                5);

        itemTemplates[13] =
                new Entry('W',
                14,
                2,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                20,
                3,
                8600,
                6,
                0,
                Strings.texts[25],
                5);

        itemTemplates[14] =
                new Entry('W',
                15,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                20,
                1,
                5350,
                5,
                0,
                Strings.texts[26],
                4);

        itemTemplates[15] =
                new Entry('W',
                16,
                2,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                35,
                2,
                8600,
                5,
                0,
                Strings.texts[27],
                4);

        itemTemplates[16] =
                new Entry('W',
                17,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                10,
                1,
                5400,
                4,
                0,
                Strings.texts[28],
                3);

        itemTemplates[17] =
                new Entry('W',
                18,
                2,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                15,
                2,
                8700,
                4,
                0,
                Strings.texts[29],
                3);

        itemTemplates[18] =
                new Entry('A',
                19,
                1,
                0,
                0,
                0,
                0,
                0,
                1,
                1,
                0,
                0,
                0,
                3150,
                0,
                0,
                Strings.texts[30],
                6);

        itemTemplates[19] =
                new Entry('A',
                20,
                2,
                0,
                0,
                0,
                0,
                0,
                3,
                3,
                0,
                0,
                0,
                5230,
                0,
                0,
                Strings.texts[31],
                8);

        itemTemplates[20] =
                new Entry('A',
                21,
                1,
                0,
                0,
                3,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                3120,
                0,
                0,
                Strings.texts[32],
                6);

        itemTemplates[21] =
                new Entry('A',
                22,
                2,
                0,
                0,
                5,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                5180,
                0,
                0,
                Strings.texts[33],
                8);

        itemTemplates[22] =
                new Entry('A',
                23,
                1,
                0,
                0,
                0,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                3300,
                0,
                0,
                Strings.texts[34],
                7);

        itemTemplates[23] =
                new Entry('A',
                24,
                2,
                0,
                0,
                0,
                2,
                0,
                0,
                0,
                0,
                0,
                0,
                5500,
                0,
                0,
                Strings.texts[35],
                9);

        itemTemplates[24] =
                new Entry('A',
                25,
                1,
                0,
                0,
                0,
                0,
                1,
                0,
                0,
                0,
                0,
                0,
                3110,
                0,
                0,
                Strings.texts[36],
                7);

        itemTemplates[25] =
                new Entry('A',
                26,
                2,
                0,
                0,
                0,
                0,
                2,
                0,
                0,
                0,
                0,
                0,
                5160,
                0,
                0,
                Strings.texts[37],
                9);

        // Its second argument is 27, the same number filterItemsByCode excludes by item code.
        itemTemplates[26] =
                new Entry('R',
                27,
                0,
                0,
                0,
                0,
                1,
                0,
                0,
                0,
                0,
                0,
                0,
                50,
                0,
                0,
                Strings.texts[38],
                0);

        itemTemplates[27] =
                new Entry('R',
                28,
                0,
                0,
                0,
                0,
                2,
                0,
                0,
                0,
                0,
                0,
                0,
                100,
                0,
                0,
                Strings.texts[39],
                0);

        itemTemplates[28] =
                new Entry('R',
                29,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                200,
                0,
                0,
                Strings.texts[40],
                0);

        itemTemplates[29] =
                new Entry('R',
                30,
                0,
                0,
                0,
                0,
                0,
                50,
                0,
                0,
                0,
                0,
                0,
                300,
                0,
                0,
                Strings.texts[41],
                0);

        itemTemplates[30] =
                new Entry('R',
                31,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                500,
                0,
                0,
                Strings.texts[42],
                0);

        // 'X' matches none of the type letter fields, so filtering by one of those fields never
        // selects this template.
        itemTemplates[31] =
                new Entry('X',
                32,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                Strings.texts[43],
                0);

        // Indices 31 to 35 all use texts[43], and every numeric argument except the second is
        // zero.
        itemTemplates[32] =
                new Entry('C',
                33,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                Strings.texts[43],
                0);

        itemTemplates[33] =
                new Entry('C',
                34,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                Strings.texts[43],
                0);

        itemTemplates[34] =
                new Entry('C',
                35,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                Strings.texts[43],
                0);

        itemTemplates[35] =
                new Entry('C',
                36,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                Strings.texts[43],
                0);
    }

    /**
     * Party and shop screens: reloads user info (record 1) and the owned characters (record 2) into
     * userInfo and storeChars.
     */
    public void prepareLists() {
        // loadUserInfo's result is not checked: if it fails, userInfo keeps its earlier contents
        // while storeChars is still reloaded from record 2.
        loadUserInfo();
        loadUserChars();
    }

    /**
     * Continue: reads the saved progress. The saved world is userInfo.round and its stage is
     * userInfo.level (as the stage select writes them). Returns false when there is no save.
     */
    public boolean load() {
        // Returns before touching the characters or PlayerStats when user info cannot be read,
        // which includes a db.dat that was formatted but never given user info.
        if (!loadUserInfo()) {
            return false;
        }
        loadUserChars();
        // Read after loadUserInfo replaced userInfo, so these are the values just decoded from
        // record 1.
        PlayerStats.world = userInfo.round;
        PlayerStats.stage = userInfo.level;
        return true;
    }

    /**
     * The training best of each world (PlayerStats.bestScores) is stored in five user-info ints
     * that nothing else uses: copied into them before user info is written, and out of them when
     * it is read or reset.
     */
    private static void keepBestScores(boolean store) {
        // bestScores must have at least five entries; indexes 0 to 4 map to score, combo, lives,
        // hits and bonus in the same order in both directions.
        int[] best = PlayerStats.bestScores;
        if (store) {
            userInfo.score = best[0];
            userInfo.combo = best[1];
            userInfo.lives = best[2];
            userInfo.hits = best[3];
            userInfo.bonus = best[4];
        } else {
            best[0] = userInfo.score;
            best[1] = userInfo.combo;
            best[2] = userInfo.lives;
            best[3] = userInfo.hits;
            best[4] = userInfo.bonus;
        }
    }

    /**
     * Writes the progress in PlayerStats back into user info, then the player's character.
     */
    public void savePlayer(Config player) {
        // Set before saveUserInfo so the current world and stage go into the same write;
        // saveUserChar then replaces the stored character with the same job, or appends it.
        userInfo.round = PlayerStats.world;
        userInfo.level = PlayerStats.stage;
        saveUserInfo();
        saveUserChar(player);
    }

    /**
     * Both accessors work on the static ready flag, so every instance sees the same value.
     */
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean value) {
        ready = value;
    }

    // Reads a UTF-8 string ending at the terminator within length bytes
    private String getString(byte[] data, int offset, int length) {
        // Example: for a 21-byte field holding the bytes of "Axe" followed by the terminator, the
        // scan stops at i = 3 and decodes those 3 bytes. Null data and a field with no terminator
        // both end at the parse error below and give the four-letter text "null".
        if (data != null) {
            for (int i = 0; i < length; i++) {
                // The first terminator byte ends the text, so stored strings must not contain the
                // terminator character.
                if (data[offset + i] == stringTerminator) {
                    byte[] bytes = new byte[i];
                    System.arraycopy(
                            data, offset, bytes, 0, i);

                    try {
                        return new String(bytes, "UTF-8");
                    } catch (Exception e) {
                        System.out.println("getString() Encode Error!");
                    }

                    // A decode error also yields "null" rather than a partial string.
                    return "null";
                }
            }
        }

        // Reached only when data is null or no terminator lies within the field's length bytes.
        System.out.println("getString() Parse Error!");

        return "null";
    }

    // Writes a UTF-8 string followed by the terminator; it must be shorter than length bytes
    private boolean putString(byte[] data, int index, int length, String value) {
        // Only the text bytes and one terminator are written; the rest of the field keeps whatever
        // the buffer held, which in charToBytes and itemToBytes is zero from the new array. On any
        // failure it prints, writes nothing and returns false.
        if (value != null) {
            try {
                byte[] bytes = value.getBytes("UTF-8");

                // Equality is rejected as well, leaving one byte for the terminator: a 21-byte
                // field takes up to 20 bytes of text and a 13-byte field up to 12.
                if (bytes.length >= length) {
                    System.out.println("getBytes() Parse Error!");
                    return false;
                }

                System.arraycopy(
                        bytes, 0, data, index, bytes.length);

                // The terminator goes right after the text; with a 20-byte text in a 21-byte field
                // it lands on the field's last byte.
                data[(index + bytes.length)] = stringTerminator;
            } catch (Exception e) {
                System.out.println("EncodingError");
                return false;
            }
        } else {
            System.out.println("getBytes() Parse Error!");
            return false;
        }

        return true;
    }
}
