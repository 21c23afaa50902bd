package app.battle;

/**
 * The game's text tables: hero and item names, descriptions, menu entries, help pages, tips,
 * stage and chapter names, the story lines, and the soft-key labels with their image numbers.
 */
public class Strings {

    /** Soft-key labels; the index of a label is the number of its /img/SOFTKEY/ image. */
    static final String[] softKeyLabels = {
            "确认", "取消", "返回", "菜单", "购买", "出战", "装备", "关闭", "暂停", "继续", "开始",
    };

    public static String BACK = "返回";
    public static String MENU = "暂停";
    public static String STAGE = "开始";
    public static String rightKeyLabel = "返回";
    public static String menuSubtitle = "暂停";
    public static String defaultSubtitle = "继续";
    public static String emptyLabel = "";

    /** Picks the title image that Drawer.drawTitle shows. */
    public static int titleStyle;

    /**
     * [0..11] hero name and title pairs (names at most 6, titles at most 4 characters); [12..29]
     * weapons, [30..37] horses to armour, [38..42] consumables, [43] the other treasures.
     */
    public static String[] texts = {
            "赵云", "常山", "关羽", "武圣", "张飞", "猛将", "马超", "锦马", "黄忠", "老将", "诸葛亮", "军师",
            "铁枪", "青钢剑", "大刀", "丈八矛", "短弓", "长枪", "银枪", "龙胆枪", "偃月刀", "青龙刀", "蛇矛", "方天戟",
            "七星剑", "倚天剑", "雕弓", "神臂弓", "霸王枪", "龙鳞枪",
            "白马", "赤兔马", "兵法书", "孙子兵法", "强身术", "五禽戏", "皮甲", "铁甲",
            "金疮药", "还魂丹", "怒气丹", "护身符", "龙之魂", "宝物",
    };

    /** Shop descriptions of the items with codes 7 to 36, at index code - 7. */
    public static String[] itemDescriptions = {
            "攻击力提升。", "攻击力大幅提升。", "攻击力提升。", "攻击力大幅提升。", "攻击力提升。", "攻击力大幅提升。",
            "攻击力提升。", "攻击力大幅提升。", "攻击力提升。", "攻击力大幅提升。", "攻击力提升。",
            "攻击力大幅提升。", "移动速度提升。", "移动速度大幅提升。", "战术提升。", "战术大幅提升。",
            "体力上限提升。", "体力上限大幅提升。", "防御力提升。", "防御力大幅提升。",
            "恢复体力。", "复活倒下的武将。", "必杀技次数加一。", "受到的伤害减少。", "死后可继续战斗。",
            "珍贵的宝物。", "珍贵的宝物。", "珍贵的宝物。", "珍贵的宝物。", "珍贵的宝物。",
    };

    public static String[] jobDescriptions = {
            "枪兵：攻守平衡。", "刀兵：攻击力高。", "矛兵：力大无穷。", "骑兵：速度快。", "弓兵：远程射击。", "军师：善用计谋。",
    };

    public static String[] maskNames = { "虎面", "龙面", "鬼面", "狐面", "鹰面" };

    public static String[] maskDescriptions = {
            "虎面\r\n攻击力提升", "龙面\r\n防御力提升", "鬼面\r\n必杀技增强", "狐面\r\n移动速度提升", "鹰面\r\n获得钱币增加",
    };

    /**
     * Notice pages that Drawer.showPage draws, at index page - 1: page 1 after the first mask is
     * picked up, page 4 from the game menu.
     */
    public static String[] pages = {
            "获得面具!\r\n面具可在出战前\r\n的面板中装备", "", "",
            "游戏说明\r\n左右键 移动\r\n上键 跳跃\r\n确认键 攻击\r\n0键 必杀技\r\n1键/3键 道具",
    };

    /** Help topics, drawn on the title help list. */
    public static String[] topics = { "游戏操作", "战斗规则", "武将", "商店", "面具" };

    /** Help pages: topic t has its pages from Drawer.segmentStarts[t], Drawer.segmentLengths[t] of them. */
    public static String[] topicPages = {
            "方向键左右\r\n移动武将", "上键或2键\r\n跳跃", "确认键或5键\r\n攻击", "弓兵攻击时\r\n射出箭矢",
            "0键\r\n使用必杀技", "1键和3键\r\n使用道具", "左软键\r\n打开游戏菜单", "右软键\r\n暂停战斗",
            "返回键\r\n返回上一画面", "#键\r\n跳过对话", "确认键\r\n加快字幕", "上下键\r\n选择菜单",
            "左右键\r\n调整设置", "确认键\r\n决定",
            "打倒规定数量\r\n的敌人即胜利", "部分战场需要\r\n前进一定距离", "时间用完\r\n即失败",
            "逃走的敌人太多\r\n即失败", "体力为零\r\n即失败", "有龙之魂时\r\n可以继续",
            "武将有体力\r\n和攻击力", "等级提升后\r\n能力提高", "倒下的武将\r\n可以复活", "复活需要\r\n500金",
            "可以购买\r\n新的武将", "每个武将\r\n有不同兵种", "武器只能给\r\n相同兵种", "防具和马\r\n可以给任何人",
            "体力上限\r\n有最大值",
            "商店出售\r\n武将和装备", "出战前可以\r\n购买道具", "道具有\r\n持有上限", "金钱不够时\r\n无法购买",
            "较差的装备\r\n无法购买",
            "面具有五种", "拥有的面具\r\n才能装备", "出战前\r\n选择面具", "战斗中\r\n也可更换", "面具效果\r\n各不相同",
    };

    public static String[] optionItems = topics;

    public static String[] helpTexts = topicPages;

    /** The in-battle game menu; [2] titles the settings screen and [3] the help screen. */
    public static String[] menuItems = { "继续游戏", "更换面具", "游戏设置", "游戏帮助", "返回标题", "退出游戏" };

    /** Loading-screen tips: new game, battlefield, training. */
    public static String[] tips = {
            "在本阵可以购买武将和装备。", "打倒规定数量的敌人就能过关。", "修炼可以获得更多金钱。",
    };

    public static String[] chapterTitles = { "第一章", "第二章", "第三章", "第四章", "第五章" };

    public static String[] chapterGoals = {
            "打倒三十个敌人", "打倒四十个敌人", "打倒五十个敌人", "打倒六十个敌人", "坚持到最后",
    };

    /** Battlefield names, one per world: the map indexes them by world - 1 on both pages. */
    public static String[] stageNames = { "黄巾之乱", "虎牢关", "长坂坡", "赤壁", "定军山" };

    /** Lines of each dialogue block: 24 story blocks, then the five training blocks. */
    public static int[] lineCounts = {
            2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 6, 2, 2, 2, 2, 2,
            2, 2, 2, 2, 2,
    };

    /** The dialogue lines, block after block; centered marks the player-side bubble. */
    public static String[] lines = new String[62];

    public static boolean[] centered = new boolean[62];

    static {
        int k = 0;
        for (int b = 0; b < lineCounts.length; b++) {
            for (int i = 0; i < lineCounts[b]; i++) {
                if (b == 18 && i > 1) {
                    lines[k] = i == 3 ? "敌军来袭！" : "前进！";
                } else {
                    lines[k] = i == 0 ? "出发吧！" : "来吧！";
                }
                if (i == 0 && (b == 0 || b == 24)) {
                    // the player's name is put before these lines
                    lines[k] = "，" + lines[k];
                }
                centered[k] = i % 2 == 0;
                k++;
            }
        }
    }

    /** Sets the title image style that the next drawTitle shows. */
    public static void setTitleStyle(int style) {
        titleStyle = style;
    }

    /** Number of the soft-key image for a label, -1 for "" or an unknown label. */
    public static int lookup(String label) {
        for (int i = 0; i < softKeyLabels.length; i++) {
            if (softKeyLabels[i].equals(label)) {
                return i;
            }
        }
        return -1;
    }
}
