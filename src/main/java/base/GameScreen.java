/*
 * Drives the screens that Flow.currentState selects here: the scrolling intro (15), the world
 * (20), pause (21), loading (22), the menu and shop pages (23), game over (31) and the ending
 * (36). tick advances the current state once per frame and paint draws it. Popups, speech bubbles,
 * camera pans and screen transitions are started by public methods, often with a Script, and
 * finished inside tick, where each completion clears that script's busy flag. In the world an open
 * popup takes input first, then the system, shop, confirm and select panels, and only then the
 * world itself; the menu page checks the popup, selectPanel and Flow's panels the same way. Much
 * of the state is static and shared with Panel and Flow, so the constructor resets it and
 * releaseResources tears the world down.
 */
package base;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import unnamed.DropTable;
import unnamed.FontMetrics;
import unnamed.GameData;
import unnamed.Goods;
import unnamed.GraphicsUtil;
import unnamed.Panel;
import unnamed.Sheet;
import unnamed.Skill;

/**
 * 游戏主界面类
 * 负责游戏地图、角色、菜单渲染
 */
public final class GameScreen {
    /**
     * Painter's-order list of world sprites, ascending posY, so sprites lower on the map draw over
     * higher ones. flushRenderables fills it, renderFrame draws it in order, and the world tick
     * updates its sprites in the same order.
     */
    public static Vector sortedObjects = new Vector();    // 按纵坐标排序的绘制列表
    /**
     * Map objects copied into sortedObjects in their own order on the first flush; touch() also
     * searches it for kind-6 Npc elements.
     */
    public static Vector objects = new Vector();
    /**
     * Read by findObject with type 2, by showTooltip anchor type 100 and by tickSkills, each of
     * which checks instanceof Mob before using mob fields; merged into sortedObjects on the first
     * flush.
     */
    public static Vector monsters = new Vector();        // 怪物列表
    /**
     * The code reads Npc elements from this list: findObject types 0 and 1 and showTooltip's
     * default anchor cast its elements to Npc, while filterByType and findObject's other types
     * look for Building.
     */
    public static Vector buildings = new Vector();
    /**
     * Merged into sortedObjects on the first flush.
     */
    public static Vector effects = new Vector();
    /**
     * Effects drawn by drawEffects according to their layer: renderFrame draws layers 2, 3, 1, 4
     * and 5 at fixed points, and paint adds 6 in the world and 5 while ending. The world tick
     * updates each overlay whose layer is not 0, and removeOverlay drops one by its sprite's
     * layer.
     */
    public static Vector overlays = new Vector();        // 覆盖层
    /**
     * Quest tracking rows as int[]: [1] is the kind (2 a skill item, 3 a drop table), [2] its id,
     * [3] the target count and [4] the counters2 slot holding progress. renderFrame shows each as
     * name(progress/target) in extended mode and applyDrops advances kind-2 rows.
     */
    public static Vector pendingItems = new Vector();    // 任务收集进度
    /**
     * Rebuilt from GameData on every shop tick for the current listType; itemIndex and
     * handleShopKey's alignment 101 index into it.
     */
    public static Vector shopItems = new Vector();       // 商店列表
    /**
     * Text lines appended when an action is refused, such as a full bag on a drop or the menu key
     * before counters[4] reaches 20.
     */
    public static Vector messages = new Vector();        // 消息列表
    /**
     * Drop results from applyDrops, each a short[3] of {kind, id or gold amount, amount};
     * lastRewardTime is stamped at each append.
     */
    public static Vector rewards = new Vector();         // 奖励物品列表
    
    /**
     * Must be set before tick, update or paint run; of the methods here only tickSkills returns
     * early when it is null. releaseResources releases and nulls it.
     */
    public static Player2 player;                        // 玩家角色
    /**
     * The world map; originX and originY are the top-left of the 320x240 view in world
     * coordinates, so screen positions are posX - originX and posY - originY throughout.
     */
    public static Map map;                               // 地图
    
    /**
     * Script waiting on the step in progress. Popups with popupArg 1, camera arrival, transition
     * end, a closed dialog and the startPopupTimer wait each clear its busy flag; some setters
     * replace it only when given a non-null script.
     */
    public Script callback;        // 回调脚本
    /**
     * When true, updateOverlay also closes map.npc and releases the callback once the callback
     * reports closed; otherwise a closed callback is just dropped.
     */
    public boolean waitingClose;  // 等待关闭
    /**
     * Fight id handed over by beginFight before it switches to loading state 22.
     */
    public int popupIndex;
    /**
     * Map id taken from map.id by beginFight and written into the save slot tables when a save is
     * confirmed.
     */
    public int mapIndex = GameData.defaultMap;  // 地图索引
    /**
     * Id of a fight to start, 0 for none. Once input is enabled the world tick either starts it at
     * once when a callback exists, or runs a closing transition whose completion calls beginFight.
     */
    public int pendingFight = 0;  // 待战斗ID
    
    // 状态标志
    private boolean dirty;              // 绘制列表需要更新
    /**
     * True until the first flushRenderables, which builds sortedObjects from scratch; later
     * flushes only re-sort it.
     */
    protected boolean firstLoad = true; // 首次加载
    /**
     * Shared counters: [4] must reach 20 before the world's menu and system keys open anything,
     * and [5] receives 1 or 2 as the answer to a script's two-way popup. releaseResources zeroes
     * them all.
     */
    public static int[] counters = new int[20];   // 计数器
    /**
     * Progress counts, each addressed by the [4] field of a pendingItems row; applyDrops
     * increments them and renderFrame prints them.
     */
    public static int[] counters2 = new int[10];  // 计数器
    
    // 面板
    private Panel topPanel;           // 顶部面板
    /**
     * Menu page panels 8 to 13 from GameData, indexed by menuCursor[0], so that value must stay
     * within 0..5 whenever the menu paints.
     */
    private Panel[] menuPanels;        // 菜单面板
    /**
     * Banner panel; the world tick starts animating it one second after backgroundTime, through
     * tickCounter, animTick and the fade flags, and clears it at the end.
     */
    public Panel background;
    public long backgroundTime;
    /**
     * When non-null it owns input: update and the world tick send keys to handleShopKey, which
     * acts on its alignment.
     */
    public static Panel selectPanel;   // 选择面板
    /**
     * Shop list open in the world. Being non-null also tells handleShopKey's quantity panel
     * (alignment 15) that the player is buying a skill item rather than selling.
     */
    public Panel detailPanel;         // 商店面板
    /**
     * Purchase prompt handled by handleBuy while it is non-null; key 31 there closes it.
     */
    public Panel confirmPanel;        // 确认面板
    
    // 选中项
    public Goods selectedGoods;       // 选中的商品
    /**
     * Goods or Skill picked in the shop: the buy confirmation casts it to Goods and the quantity
     * panel to Skill, so its type must match the path that set it.
     */
    public Object selectedItem;       // 选中的对象
    /**
     * Raised by handleBuy after a purchase that opens the equip question; key 31 there clears it.
     */
    public boolean awaitingEquip;
    
    // 菜单状态
    public static int selectedTab = 0;
    /**
     * Three cursors: [0] selects the menu page, [1] and [2] are positions on deeper tabs.
     * selectedTab indexes it, so menuCursor[selectedTab] is the active tab's cursor; openMenu and
     * update create it lazily and the world's menu key nulls it to start over.
     */
    public static int[] menuCursor;
    /**
     * Shared window value: first visible row of menu lists, first visible cell of the 7-wide bag
     * and shop grids, the highlighted entry of the system panel and the first shown dialog line.
     * Each opener resets it, so only one of these can be live at a time.
     */
    public static int scrollOffset = 0;
    
    // 商店相关
    public static Sheet shopPanel;
    /**
     * Quantity times unit price, recomputed after each quantity key.
     */
    public static int totalPrice;
    public static int quantity;
    public static int subIndex;
    /**
     * Shop list kind: 0 goods of kind 1 or 8, 1 all other unlocked goods, 2 skill items of kind 1
     * or 3. It is also the stock type passed to addStock by handleShopKey's alignment 101 and by
     * the buy confirmation.
     */
    public static int listType;
    /**
     * Cursor in the shop grid, and in a select panel the highlighted option: two choices for
     * alignments 17 and 18, three for 19 and 20. The quantity panel 101 also reads it as the shop
     * index.
     */
    public static int itemIndex;
    /**
     * Entry picked from a list or the bag as short[]: [0] stock type (1 goods, 2 skill item), [1]
     * id, [2] count.
     */
    public static short[] selectedEntry;
    
    // 数量选择
    public static int amountStep;
    public static int amountOffset;
    
    // 弹窗状态
    private int menuState;
    /**
     * Wrapped popup text; null means no popup text is up, which handleShopKey checks before
     * opening its cooldown message.
     */
    public String[] popupLines;    // 弹窗文本
    private String[] popupChoices; // 弹窗选项
    /**
     * 0 none; 1 and 3 close after 3000 ms, 2, 6 and 7 close on a key, 4 offers two choices, 5
     * fades in and out without a box, 8 is boxed with a cursor. Static, so one popup is shared by
     * every screen.
     */
    private static int popupType = 0;   // 弹窗类型
    /**
     * When 1, dismissing a type-2 popup also moves Flow to state 3.
     */
    public int popupMode;
    /**
     * 1 makes the popup clear callback.busy when it ends, and turns a type-4 popup into a script
     * question; any other value leaves the script alone.
     */
    private int popupArg;
    /**
     * Box geometry computed by openPopup, centred on the 320x240 screen; drawPopup pads the frame
     * by 10 px on each side.
     */
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    
    // 对话框
    public static boolean hasDialog = false;
    /**
     * Wrapped bubble text; the world tick steps dialogIndex through it two lines at a time.
     */
    public String[] dialogLines;       // 对话文本
    /**
     * First character of the text given to showTooltip, stripped from the shown content.
     */
    public char dialogTag;             // 对话标签
    /**
     * Words searched for in bubble text; each one found after position 0 records its range in
     * tagRanges.
     */
    private String[] tagNames = { "龙坠", "破军", "血怒石", "吕布", "吸星", "苗寨", "腾云" };
    /**
     * One {tagNames index, start, length} row per tag found, or null when none is found.
     */
    public int[][] tagRanges;          // 标签范围
    private int dialogIndex;           // 对话索引
    public String dialogSpeaker;       // 说话人
    /**
     * Set by showTooltip and cleared on the next world tick; drawTipBubble and the dialog keys
     * wait for that, so the bubble appears one tick after it is opened.
     */
    private boolean dialogAnimating = false;
    /**
     * Set when a closing transition finishes fully. While true, paint shows only black with
     * popups, tips, layer-5 effects and the bubble, moveCursorToTarget arrives at once, the system
     * key is ignored and updateOverlay closes map.npc.
     */
    public boolean ending;             // 结束标志
    
    // 过渡
    private boolean inTransition;
    /**
     * Current bar height in pixels for the bar styles: paint fills this many rows at the top and
     * at the bottom, so 120 covers the whole 240-px screen.
     */
    private int transitionFrom;
    /**
     * Bar height the transition stops at; for a close, 120 means fully black and anything less
     * leaves a letterbox.
     */
    private int transitionTo;
    
    // 计时
    private long popupStartTime;
    /**
     * Milliseconds for popup types 1 and 3, but seconds for the startPopupTimer wait, which tick
     * compares with elapsed ms divided by 1000.
     */
    private int popupDuration;
    
    // 摇晃和闪屏
    public int shake = 0;
    public boolean shaking;
    /**
     * Frames of flash left; paint fills black when fadeFrames is a multiple of 4 and white
     * otherwise.
     */
    private int fadeFrames = 0;
    private boolean fading;
    
    /**
     * When set, drawMoney draws the money row 6 px higher for one frame and clears it.
     */
    public boolean flashTimer;
    
    // 移动目标
    private boolean moving;
    /**
     * Target kind chosen by setMoveTarget; moveCursorToTarget reads it again on arrival to flag
     * the target.
     */
    private int moveMode;
    private int targetId;
    /**
     * Pan target in world coordinates.
     */
    private int targetX;
    private int targetY;
    
    // 视图坐标
    private int viewX;
    private int viewY;
    
    /**
     * Checked after each sprite update in the world tick; when found set, the sprite loop stops
     * for this tick and the flag is cleared.
     */
    public boolean interrupted;
    
    /**
     * Index into GameData.tips chosen by pickRandomTip and read by drawTip.
     */
    private int tipIndex;
    /**
     * Banner slide counter, starting at fontHeight, counted down to 0 and back up while the banner
     * shows.
     */
    public int tickCounter = FontMetrics.fontHeight;
    /**
     * Divider that lets the banner step only on every fourth tick.
     */
    public int animTick = 0;
    /**
     * Countdown run by 2 after both banner legs finish; the banner is cleared once it is not
     * positive.
     */
    public int fadeOutTicks = 0;
    public boolean fadeInDone;
    public boolean fadeOutDone;
    /**
     * Cleared together with the banner when its animation ends.
     */
    public boolean bannerActive = false;
    /**
     * The banner's text, and the widest text it has shown (fixed once widthFixed is set).
     */
    public String bannerText;
    public int maxWidth;
    public boolean widthFixed;
    /**
     * Screen position of the grid cell under the menu cursor, set by Panel.updateGridCursor.
     */
    public static int gridCursorX;
    public static int gridCursorY;
    
    /**
     * Bubble geometry set by showTooltip: tipX is the pointer's screen x, tipY the box top,
     * tipEdge the y of the edge that carries the pointer, tipSide a code picked from the pointer's
     * screen quarter and whether the box sits above or below, and tipLeftX, tipWidth and tipHeight
     * the box.
     */
    private static int tipX = 0;
    private static int tipEdge = 0;
    private static int tipSide = 0;
    private static int tipY = 0;
    private static int tipLeftX;
    private static int tipHeight = 0;
    private static int tipWidth = 0;
    
    /**
     * Sky image y in the intro: rises by 2 per tick to 20 in steps 0 and 1, then falls to -162 at
     * the start of step 3.
     */
    private int scrollY = -132;
    /**
     * In popup type 5, true while the text brightens; in the ending, true once the current title
     * line is fully lit.
     */
    public static boolean fadeIn;
    /**
     * Type-5 popup phase flag: set when brightening ends and cleared when the text has faded back
     * to 0.
     */
    private static boolean fadeComplete;
    /**
     * Grey level 0..255 for faded text in type-5 popups, drawGrid types 0 and 4 and the ending.
     */
    public static int fadeLevel = 0;
    
    /**
     * Text read by loadDialog and drawn by drawGrid type 0; null when nothing is loaded or the
     * read failed.
     */
    private String[] dialogTextLines;
    
    // 标题文字
    public static final String[] titleLines = { "明珠交玉体", "珊瑚间木难", "罗衣何飘飘", "轻裾随风远", 
        "顾盼遗光彩", "长啸气若兰…" };
    /**
     * Grey level per title line, drawn by drawGrid type 3.
     */
    private static int[] titleShades = new int[titleLines.length];
    /**
     * Index of the titleLines entry shown in the ending.
     */
    private int titleIndex;
    /**
     * System panel in the world; while set, the world tick routes keys to it and its Flow
     * sub-panels.
     */
    public Panel systemPanel;
    /**
     * revealCounts[r] is how many cells of revealRows[r] are shown; the intro adds one every 250
     * ms, and releaseTitle nulls it between the two reveals.
     */
    public static int[] revealCounts;
    public static int[][] revealRows;
    
    // 预定义数据
    public static int[][] reserved = {
        {1, 2, 3, 4, 5, 6, 7, 8},
        {9, 10, 11, 12, 13, 14, 15, 16},
        {17, 18, 0},
    };
    
    /**
     * Swapped in as revealRows at intro step 4; each value selects a cell of spriteSheet in
     * drawGrid type 1, and the row lengths bound how far step 5 reveals.
     */
    private static int[][] reserved2 = {
        {19, 20, 21, 22, 10, 23, 24, 25},
        {23, 26, 25, 27, 28, 8, 29},
    };
    
    /**
     * Cell sheet read by drawGrid type 1 in 19x16-px cells stacked six to a column.
     */
    public static Image spriteSheet;
    /**
     * Row of revealRows currently growing; reset by releaseTitle so step 5 starts again from row
     * 0.
     */
    private static int revealIndex = 0;
    /**
     * Timestamp pacing the intro; skipping moves it 3000 ms back so step 6 ends at its first
     * check.
     */
    public static long lastTick;
    /**
     * Stamped whenever applyDrops queues a reward.
     */
    public static long lastRewardTime;
    
    /**
     * Background y in the intro, moved down by 8 per tick in step 0; paint draws the lower copies
     * at bgOffsetY - 20.
     */
    public int bgOffsetY;
    /**
     * Intro step 0 to 6, or 99 to restart after 3 s; see tick state 15.
     */
    public int introStep = 0;
    
    /**
     * Enables the skip key and the skip label in the intro.
     */
    public boolean skippable;
    public static Sheet[] sprites;
    
    // 精灵位置数据
    private int[][] spritePositions = {
        {58, 218}, {75, 243}, {85, 200}, {110, 215},
        {142, 208}, {173, 195}, {200, 182}
    };
    
    private int[] spriteIds = { 1, 1, 1, 1, 1, 1, 1 };
    /**
     * Intro animations played in turn by spriteIndex; steps 2 to 4 advance the index, so the array
     * needs an entry for each index reached.
     */
    public static Sheet[] effectSprites;
    private int spriteIndex;
    /**
     * Position of the current intro animation, drawn at (spriteX + 30, spriteY + 20). These
     * statics are set back to 250, -20 and 5 when the intro ends.
     */
    private static int spriteX = 250;
    private static int spriteY = -20;
    private static int spriteStep = 5;
    /**
     * Toggled every tick in intro steps 5 and 6; the cloud image shows only while it is true, so
     * it flickers.
     */
    private boolean blink;
    /**
     * Alternates in loading state 22: true means the next tick only switches the tips on, false
     * means it runs the load Task.
     */
    private static boolean pendingLoad = true;
    /**
     * Grid wipe of 17x13 cells of 20 px (340x260, covering the 320x240 screen): gridProgress is a
     * cell's side length 0..20, gridOffset shifts it right and down, gridCols and gridRows bound
     * the animated region, gridTick halves the speed and gridRunning turns false when the wipe is
     * done.
     */
    private int gridTick = 0;
    private int[][] gridProgress;
    private int[][] gridOffset;
    private int gridCols;
    private int gridRows;
    private boolean gridRunning = true;
    
    /**
     * Panel visibility restored after a transition in extended mode.
     */
    public boolean panelsHidden;
    
    /**
     * Target marker: touchX and touchY are the world point; touchState 0 means none, 1 off screen
     * so an edge arrow is drawn, 2 inside the view.
     */
    protected int touchX;
    protected int touchY;
    protected int touchState = 0;
    /**
     * Which of GameData.arrows[0..3] marks the target: 0 top edge, 1 bottom, 2 left, 3 right, as
     * placed by the world tick.
     */
    private int touchSide = -1;
    /**
     * Screen position of the edge arrow.
     */
    private int cursorX;
    private int cursorY;
    private Image movieImage;
    /**
     * Ending phase: 0 not started, 1 showing title lines, 2 waiting for a key to return to the
     * world.
     */
    private int endingPhase;
    private int movieWidth;
    private int movieHeight;
    /**
     * Ending particles, updated each ending tick and released when the ending is left.
     */
    public static Particle[] particles;
    
    // 后备缓冲
    private Image offscreen;
    private Graphics backBuffer;
    
    public static String version;

    /**
     * Resets the shared statics as well as instance fields, since statics outlive any one screen,
     * fills the grid with full 20-px cells and creates the intro back buffer once.
     */
    public GameScreen() {
        callback = null;
        popupIndex = 0;
        pendingFight = 0;
        dirty = false;
        backgroundTime = 0L;
        selectedTab = 0;
        scrollOffset = 0;
        totalPrice = 0;
        quantity = 0;
        subIndex = 0;
        listType = 0;
        itemIndex = 0;
        amountStep = 0;
        amountOffset = 0;
        menuState = 0;
        popupType = 0;
        popupMode = 0;
        popupArg = 0;
        popupX = 0;
        popupY = 0;
        popupWidth = 0;
        popupHeight = 0;
        dialogIndex = 0;
        ending = false;
        inTransition = false;
        transitionFrom = 0;
        transitionTo = 0;
        popupDuration = 0;
        popupStartTime = 0L;
        shaking = false;
        shake = 0;
        fading = false;
        fadeFrames = 0;
        flashTimer = false;
        tipIndex = 0;
        interrupted = false;
        viewX = 0;
        viewY = 0;
        targetX = 0;
        targetY = 0;
        moving = false;
        moveMode = 0;
        targetId = 0;
        gridProgress = new int[17][13];
        gridOffset = new int[17][13];
        
        // Full cells mean a grid opening starts from a black screen.
        for(int i = 0; i < 17; i++)
            for(int j = 0; j < 13; j++)
                gridProgress[i][j] = 20;
        
        if(offscreen == null) {
            offscreen = Image.createImage(320, 240);
            backBuffer = offscreen.getGraphics();
        }
    }

    public final void loadMovie() {
        movieImage = GraphicsUtil.loadImage("/dia/mv");
        movieWidth = movieImage.getWidth();
        movieHeight = movieImage.getHeight();
    }

    /**
     * Releases player and map and nulls both, so tick, update and paint must not run the world
     * again until new ones are assigned; also drops the callback, zeroes both counter arrays,
     * releases GameData and clears the quest rows.
     */
    public final void releaseResources() {
        player.release();
        player = null;
        map.release();
        map = null;
        callback = null;
        for(int i = 0; i < counters.length; i++)
            counters[i] = 0;
        for(int i = 0; i < counters2.length; i++)
            counters2[i] = 0;
        GameData.releaseAll();
        pendingItems.removeAllElements();
        // Asks the VM to reclaim the released images and data now.
        System.gc();
    }

    /**
     * Completes every Homing in player.activeObjects, always taking element 0. The loop ends only
     * when the list is empty, so each remove() must take its element out, and every element must
     * be a Homing for the cast.
     */
    public static void runTasks() {
        if(player.activeObjects == null || player.activeObjects.size() <= 0) return;
        
        boolean finished = true;
        if(player.activeObjects.size() > 0) finished = false;
        
        while(!finished) {
            Homing task = (Homing)player.activeObjects.elementAt(0);
            task.finish();
            task.remove();
            if(player.activeObjects.size() <= 0) finished = true;
        }
    }

    /**
     * Example: with 7 tips a roll of 57 gives tip 57 % 7 = 1.
     */
    public final void pickRandomTip() {
        if(GameData.tips != null && GameData.tips.length > 0)
            tipIndex = GraphicsUtil.randomInt(0, 100) % GameData.tips.length;
    }

    private void drawTip(Graphics g) {
        // Draws only while Flow has both tipsOn and tipsReady set, which loading state 22 switches
        // on and startTransition switches off.
        if(Flow.tipsOn <= 0 || Flow.tipsReady <= 0) return;
        
        g.setColor(0xffffff);
        // Centres the heading by assuming two glyphs of glyphWidth, not the font's measured width.
        g.drawString("技巧", (320 - 2 * FontMetrics.glyphWidth) >> 1, FontMetrics.fontHeight, 0);
        String s = "读取中...";
        g.drawString(s, (320 - FontMetrics.font.stringWidth(s)) >> 1, 236 - FontMetrics.fontHeight, 0);
        
        if(GameData.tips != null && GameData.tips.length > 0 && 
           tipIndex >= 0 && tipIndex < GameData.tips.length) {
            // Wraps to the screen width less four glyphs, then indents two glyphs so both margins
            // match, starting three lines down.
            String[] lines = GraphicsUtil.wrap(
                FontMetrics.font, 
                GameData.tips[tipIndex], 
                320 - (FontMetrics.glyphWidth << 2)
            );
            int len = lines.length;
            int x = FontMetrics.glyphWidth << 1;
            int y = FontMetrics.fontHeight * 3;
            for(int i = 0; i < len; i++)
                g.drawString(lines[i], x, y + i * FontMetrics.fontHeight, 0);
        }
    }

    /**
     * Whether the player stands under the top HUD panel (edge 0) or the bottom one (edge 1), which
     * then slides out of the way.
     */
    public final boolean isPanelOpen(int edge) {
        // Example: posY 530 with originY 480 gives 50, under the top panel; 205 would be under the
        // bottom one.
        int y = player.posY - map.originY;
        return edge == 0 ? y < 60 : y > 200;
    }

    /**
     * 查找指定类型的对象
     */
    public static Entity findObject(Vector list, int id, int type) {
        // Returns the first match in list order, or null. Type 0 matches an Npc with depth == id
        // and kind other than 99, type 1 the kind-99 Npc with that depth, and any other type a
        // Building by info.id or a Mob by stats.id. Types 0 and 1 skip non-Npc elements; other
        // types cast every element to Entity.
        int size = list.size();
        for(int i = 0; i < size; i++) {
            Entity entity = null;
            switch(type) {
                case 0:
                    if(list.elementAt(i) instanceof Npc) {
                        Npc npc = (Npc)list.elementAt(i);
                        if(id == npc.depth && npc.kind != 99)
                            return npc;
                    }
                    break;
                case 1:
                    if(list.elementAt(i) instanceof Npc) {
                        Npc npc = (Npc)list.elementAt(i);
                        if(id == npc.depth && npc.kind == 99)
                            return npc;
                    }
                    break;
                default:
                    entity = (Entity)list.elementAt(i);
                    if(entity instanceof Building) {
                        Building building = (Building)entity;
                        if(id == building.info.id) 
                            return entity;
                    } else if(entity instanceof Mob) {
                        Mob mob = (Mob)entity;
                        if(id == mob.stats.id) 
                            return entity;
                    }
                    break;
            }
        }
        return null;
    }

    /**
     * 按类型过滤
     */
    public static Vector filterByType(Vector list, int type) {
        // Collects Buildings whose info.id equals type into a new Vector in list order, skipping
        // other elements; each element must still be an Entity for the cast.
        Vector result = new Vector();
        int size = list.size();
        for(int i = 0; i < size; i++) {
            Entity entity = (Entity)list.elementAt(i);
            if(entity instanceof Building) {
                Building building = (Building)entity;
                if(type == building.info.id)
                    result.addElement(entity);
            }
        }
        return result;
    }

    /**
     * 设置移动目标
     */
    public final void setMoveTarget(int mode, int param, int param2, Script script) {
        // Starts a pan that moveCursorToTarget advances each world tick from the current view
        // centre, origin plus half the 320x240 screen. Mode 0 pans to (param, param2), 1 to the
        // player, 2 to the kind-99 Npc in buildings with depth param, 3 and 4 to the monster with
        // stats.id param, and 6 to the non-99 Npc with that depth.
        callback = script;
        moving = true;
        moveMode = mode;
        
        switch(moveMode) {
            case 0:
                viewX = map.originX + 160;
                viewY = map.originY + 120;
                targetX = param;
                targetY = param2;
                return;
            case 1:
                viewX = map.originX + 160;
                viewY = map.originY + 120;
                targetX = player.posX;
                targetY = player.posY;
                return;
            case 2:
                targetId = param;
                Entity entity = findObject(buildings, targetId, 1);
                if(entity != null) {
                    viewX = map.originX + 160;
                    viewY = map.originY + 120;
                    targetX = entity.posX;
                    targetY = entity.posY;
                    return;
                }
                // When no entity matches, control goes back to the script at once, so it does not
                // wait for an arrival that cannot happen.
                callback.busy = false;
                moving = false;
                return;
            case 3:
            case 4:
                targetId = param;
                Entity entity2 = findObject(monsters, targetId, 2);
                if(entity2 != null) {
                    viewX = map.originX + 160;
                    viewY = map.originY + 120;
                    targetX = entity2.posX;
                    targetY = entity2.posY;
                    return;
                }
                callback.busy = false;
                moving = false;
                return;
            case 6:
                targetId = param;
                Entity entity3 = findObject(buildings, targetId, 0);
                if(entity3 != null) {
                    viewX = map.originX + 160;
                    viewY = map.originY + 120;
                    targetX = entity3.posX;
                    targetY = entity3.posY;
                    return;
                }
                callback.busy = false;
                moving = false;
                return;
        }
    }

    /**
     * 将镜头移向目标
     */
    private void moveCursorToTarget() {
        // Moves the view centre 10 px per tick toward the target and snaps when within 10 px.
        // Example: dx 30 and dy 40 give dist 50 and a step of (6, 8); the next tick leaves dist
        // 40, and so on until dist <= 10.
        int dx = targetX - viewX;
        int dy = targetY - viewY;
        int dist = (int)GraphicsUtil.sqrt(dx * dx + dy * dy);
        
        // While ending, the distance is forced to 0 so the pan finishes on this tick.
        if(ending) dist = 0;
        
        if(dist <= 10) {
            map.moveTo(targetX, targetY);
            if(callback != null)
                callback.busy = false;
            moving = false;
            
            // On arrival mode 1 flags the player, and modes 2 to 4 look the target up again and
            // flag it; modes 0 and 6 only stop.
            switch(moveMode) {
                case 1:
                    player.arrived = true;
                    break;
                case 2:
                case 3:
                case 4:
                    Entity entity;
                    if(moveMode == 2)
                        entity = findObject(buildings, targetId, 1);
                    else
                        entity = findObject(monsters, targetId, 2);
                    entity.arrived = true;
                    break;
            }
            map.stopMoving();
            return;
        }
        
        // Integer division truncates, so the path can drift by a pixel; the final snap onto the
        // target absorbs it.
        int stepX = 10 * dx / dist;
        int stepY = 10 * dy / dist;
        viewX += stepX;
        viewY += stepY;
        map.moveTo(viewX, viewY);
    }

    /**
     * 打开弹窗
     */
    public final void openPopup(String text, int type, int param, Script script) {
        // Builds and sizes a centred popup and takes over callback when a script is given. Type 4
        // text is "question|first|second"; without a '|' the choices default to 是 and 否. Timed
        // types 1 and 3 start a 3000 ms clock, types with a cursor or choice row get an extra line
        // of height, and type 5 starts a fade.
        popupLines = null;
        
        if(type == 4) {
            String[] parts = GraphicsUtil.split(text, "|");
            if(parts.length > 1) {
                popupChoices = new String[parts.length - 1];
                for(int i = 1; i < parts.length; i++)
                    popupChoices[i - 1] = parts[i];
                popupLines = GraphicsUtil.wrap(FontMetrics.font, parts[0], FontMetrics.popupWidth);
            } else {
                popupChoices = new String[2];
                popupChoices[0] = "是";
                popupChoices[1] = "否";
                popupLines = GraphicsUtil.wrap(FontMetrics.font, text, FontMetrics.popupWidth);
            }
        } else {
            popupLines = GraphicsUtil.wrap(FontMetrics.font, text, FontMetrics.popupWidth);
        }
        
        // A single line sizes the box to its character count times glyphWidth: 6 characters at
        // glyphWidth 12 give 72 px, centred at x (320 - 72) >> 1 = 124. Several lines use the full
        // popup width.
        if(popupLines.length == 1) {
            popupWidth = popupLines[0].length() * FontMetrics.glyphWidth;
            popupHeight = popupLines.length * FontMetrics.fontHeight;
        } else {
            popupWidth = FontMetrics.popupWidth;
            // Lines are 2 px apart, matching drawPopup: 3 lines at fontHeight 16 give 48 + 4 = 52.
            popupHeight = popupLines.length * FontMetrics.fontHeight + 2 * (popupLines.length - 1);
        }
        
        popupX = (320 - popupWidth) >> 1;
        popupY = (240 - popupHeight) >> 1;
        popupType = type;
        popupArg = param;
        
        if(script != null)
            callback = script;
        
        // Keys are cleared so the press that opened the popup does not dismiss it on the next
        // tick.
        GameCanvas.clearKeys();
        
        switch(type) {
            case 1:
            case 3:
                popupStartTime = System.currentTimeMillis();
                popupDuration = 3000;
                return;
                
            case 2:
            case 4:
            case 7:
            case 8:
                popupHeight += FontMetrics.fontHeight;
                return;
                
            case 5:
                // Type 5 starts dark and brightens; its y centres a single line whatever the line
                // count.
                fadeLevel = 0;
                fadeIn = true;
                popupY = (240 - FontMetrics.fontHeight) >> 1;
                return;
        }
    }

    /**
     * 绘制弹窗
     */
    private void drawPopup(Graphics g) {
        if(popupType > 0 && popupType != 5) {
            GraphicsUtil.drawBox(g, popupX - 10, popupY - 10, popupWidth + 20, popupHeight + 20);
            int len = popupLines.length;
            int extra = 0;
            int y = 0;
            for(int idx = 0; idx < len; idx++) {
                if(idx > 0)
                    extra = idx * 2;
                y = idx * FontMetrics.fontHeight + extra;
                g.setColor(0xffffff);
                g.drawString(popupLines[idx], popupX, popupY + y, 0);
            }
            
            switch(popupType) {
                case 2:
                case 7:
                case 8:
                    // The cursor sits two lines below the top of the last text line, in the extra
                    // line openPopup added.
                    GameData.popupCursor.draw(g, 160, popupY + y + 2 + (FontMetrics.fontHeight << 1));
                    return;
                case 3:
                case 6:
                default:
                    return;
                case 4:
                    int choiceLen = popupChoices.length;
                    // The first choice starts one glyph in from the left; the second is
                    // right-aligned with one glyph of margin, sized by its character count.
                    if(choiceLen >= 2) {
                        g.setColor(0xffffff);
                        g.drawString(
                            popupChoices[0], 
                            popupX + FontMetrics.glyphWidth, 
                            popupY + y + 2 + FontMetrics.fontHeight, 
                            0
                        );
                        g.drawString(
                            popupChoices[1], 
                            popupX + popupWidth - FontMetrics.glyphWidth * (popupChoices[1].length() + 1), 
                            popupY + y + 2 + FontMetrics.fontHeight, 
                            0
                        );
                    }
                    return;
            }
        }
        
        // The clip is reset so the faded text is not cut by a clip left from earlier drawing.
        g.setClip(0, 0, 320, 240);
        int len = popupLines.length;
        int extra = 0;
        for(int i = 0; i < len; i++) {
            if(i > 0)
                extra = i * 2;
            int y = i * FontMetrics.fontHeight + extra;
            g.setColor(fadeLevel, fadeLevel, fadeLevel);
            g.drawString(popupLines[i], popupX, popupY + y, 0);
        }
    }

    /**
     * 更新弹窗
     */
    private void updatePopup() {
        // Advances the open popup by popupType; each closing path sets popupType to 0 and nulls
        // popupLines, and releases callback when popupArg is 1.
        int key;
        switch(popupType) {
            case 1:
            case 3:
                // The timeout is checked only while a callback exists; the clock runs in ms here.
                if(popupDuration > 0 && popupStartTime > 0L && callback != null) {
                    long elapsed = System.currentTimeMillis() - popupStartTime;
                    if(elapsed >= popupDuration) {
                        if(popupArg == 1)
                            callback.busy = false;
                        popupStartTime = 0L;
                        popupDuration = 0;
                        popupType = 0;
                        popupLines = null;
                    }
                }
                return;
                
            case 2:
                // Either of the two key masks dismisses; until then the cursor animation keeps
                // playing.
                if(GameCanvas.isPressed(64) || GameCanvas.isPressed(32768)) {
                    popupType = 0;
                    popupLines = null;
                    GameCanvas.clearKeys();
                    if(popupArg == 1)
                        callback.busy = false;
                    if(popupMode == 1)
                        Flow.goTo(3);
                } else {
                    GameData.popupCursor.play(-1);
                }
                return;
                
            case 4:
                // A script question: one key mask answers 1 and the other 2 in counters[5], then
                // the script resumes.
                if(popupArg == 1) {
                    if(GameCanvas.isPressed(262144)) {
                        counters[5] = 1;
                        callback.busy = false;
                        popupType = 0;
                        popupLines = null;
                    } else if(GameCanvas.isPressed(524288)) {
                        counters[5] = 2;
                        callback.busy = false;
                        popupType = 0;
                        popupLines = null;
                    }
                    return;
                }
                
                // Without a script, menuState decides what key 30 does; key 31 closes without
                // acting.
                key = GameCanvas.getKey();
                switch(menuState) {
                    case 1:
                        switch(key) {
                            case 30:
                                // Equips the goods just bought when findItemSlot finds a slot
                                // above 0, then clears the purchase state and resumes any script
                                // on Flow.screen.
                                short slot = player.findItemSlot(selectedGoods.id);
                                if(slot > 0)
                                    player.addItem(1, slot, 1);
                                itemIndex = 0;
                                menuState = 0;
                                confirmPanel = null;
                                selectedGoods = null;
                                popupType = 0;
                                popupLines = null;
                                if(Flow.screen.callback != null)
                                    Flow.screen.callback.busy = false;
                                return;
                            case 31:
                                selectedGoods = null;
                                itemIndex = 0;
                                menuState = 0;
                                confirmPanel = null;
                                popupType = 0;
                                popupLines = null;
                                if(Flow.screen.callback != null)
                                    Flow.screen.callback.busy = false;
                                return;
                        }
                        break;
                    case 3:
                        switch(key) {
                            case 30:
                                // Saves player and map into Flow.slot, which is 1-based, records
                                // map, position and time in the slot tables at slot - 1, then
                                // falls through to close the popup.
                                player.saveGame(Flow.slot);
                                map.save(Flow.slot);
                                GameData.saveMaps[Flow.slot - 1] = mapIndex;
                                GameData.saveXs[Flow.slot - 1] = map.lastY;
                                GameData.saveTimes[Flow.slot - 1] = System.currentTimeMillis();
                                GameData.saveTimeText[Flow.slot - 1] = GraphicsUtil.formatTime(GameData.saveTimes[Flow.slot - 1]);
                                GameData.saveGame();
                            case 31:
                                popupType = 0;
                                popupLines = null;
                                return;
                        }
                        break;
                    case 4:
                        switch(key) {
                            case 30:
                                // The shop item is bought only if one more bag entry fits; the
                                // success popup replaces this one.
                                int count = player.bag.size();
                                // handleShopKey and applyDrops keep to this capacity too.
                                if(count + 1 > FontMetrics.bagCapacity) {
                                    openPopup("背包空间不足", 2, 2, null);
                                } else {
                                    player.gold -= ((Goods)selectedItem).price;
                                    player.addStock(listType, ((Goods)selectedItem).id, 1);
                                    popupType = 0;
                                    popupLines = null;
                                    openPopup("购买成功，请及时保存", 2, 2, null);
                                }
                                return;
                            case 31:
                                popupType = 0;
                                popupLines = null;
                                return;
                        }
                        break;
                }
                return;
                
            case 5:
                // Type 5 brightens by 4 per tick until 250 or more (0 reaches 252 in 63 ticks),
                // then dims by 3 while more than 4 above 0, snaps to 0, and closes on the
                // following tick.
                if(fadeIn) {
                    if(fadeLevel < 250)
                        fadeLevel += 4;
                    else {
                        fadeComplete = true;
                        fadeIn = false;
                    }
                }
                if(fadeComplete) {
                    if(fadeLevel > 0) {
                        if(fadeLevel - 4 > 0)
                            fadeLevel -= 3;
                        else
                            fadeLevel = 0;
                    } else {
                        popupType = 0;
                        popupLines = null;
                        if(popupArg == 1)
                            callback.busy = false;
                        fadeComplete = false;
                        fadeLevel = 0;
                    }
                }
                return;
                
            case 6:
                if(GameCanvas.isPressed(64) || GameCanvas.isPressed(32768)) {
                    popupType = 0;
                    popupLines = null;
                    if(popupArg == 1)
                        callback.busy = false;
                }
                return;
                
            case 7:
                if(GameCanvas.isPressed(64) || GameCanvas.isPressed(32768)) {
                    popupType = 0;
                    popupLines = null;
                    if(popupArg == 1)
                        callback.busy = false;
                }
                return;
        }
    }

    /**
     * 显示 tooltip
     */
    public final void showTooltip(int type, int param, int param2, int side, String text, Script script) {
        // Opens a speech bubble: strips the tag character, records tag ranges, replaces a "%"
        // after the full-width colon with a random name, wraps the text, anchors the pointer to a
        // speaker and places the box above or below it. The text must contain the full-width
        // colon, since the part after it is read. The world tick then steps through the lines.
        dialogTag = text.charAt(0);
        String content = text.substring(1);
        Vector tagList = new Vector();
        tagRanges = null;
        
        for(int i = 0; i < tagNames.length; i++) {
            int pos = content.indexOf(tagNames[i]);
            // A tag at position 0 is ignored; only the first later occurrence of each tag is
            // recorded.
            if(pos != -1 && pos > 0) {
                int[] tag = new int[3];
                tag[0] = i;
                tag[1] = pos;
                tag[2] = tagNames[i].length();
                tagList.addElement(tag);
            }
        }
        
        if(tagList.size() > 0) {
            tagRanges = new int[tagList.size()][3];
            for(int i = 0; i < tagRanges.length; i++)
                tagRanges[i] = (int[])tagList.elementAt(i);
        }
        
        String[] parts = GraphicsUtil.split(content, "：");
        if(parts[1].equalsIgnoreCase("%")) {
            int idx = GraphicsUtil.randomInt(0, 100) % GameData.names.length;
            String name = GameData.names[idx];
            content = parts[0] + "：" + name;
        }
        
        // The default box is two lines of the widest text, and perLine rounds up. Example:
        // glyphWidth 12 gives width 262 and perLine 22, so a 10-character text shrinks the box to
        // 120 px and one line.
        int height = 2 * FontMetrics.fontHeight;
        int width = 320 - 4 * FontMetrics.glyphWidth - 10;
        int perLine;
        if(width % FontMetrics.glyphWidth > 0)
            perLine = width / FontMetrics.glyphWidth + 1;
        else
            perLine = width / FontMetrics.glyphWidth;
        
        int len = content.length();
        if(len <= perLine) {
            width = len * FontMetrics.glyphWidth;
            height = FontMetrics.fontHeight;
        }
        
        dialogLines = GraphicsUtil.wrap(FontMetrics.font, content, width);
        callback = script;
        // 说话者锚点高度，气泡在上方时上移
        short offset = 0;
        
        // Picks the pointer's screen point: type 0 the player, 99 the given (param, param2), 100 a
        // monster (the first Mob when param <= 0, else the Mob with that slot), and any other type
        // the Npc in buildings with kind param (0 meaning 99) and depth type. If nothing matches,
        // tipX and tipY keep the previous bubble's values.
        switch(type) {
            case 0:
                tipX = player.posX - map.originX;
                // The player's bubble is pushed down by the letterbox height GameCanvas.frames.
                tipY = player.posY - map.originY + GameCanvas.frames;
                offset = player.anchor.getOffset(2);
                break;
                
            case 99:
                tipX = param;
                tipY = param2;
                break;
                
            case 100:
                if(monsters != null && monsters.size() > 0) {
                    for(int i = 0; i < monsters.size(); i++) {
                        Entity entity = (Entity)monsters.elementAt(i);
                        if(entity instanceof Mob) {
                            Mob mob = (Mob)entity;
                            if(param <= 0) {
                                tipX = entity.posX - map.originX;
                                tipY = entity.posY - map.originY;
                                offset = entity.anchor.getOffset(2);
                                break;
                            }
                            if(mob.slot == param) {
                                tipX = entity.posX - map.originX;
                                tipY = entity.posY - map.originY;
                                offset = entity.anchor.getOffset(2);
                                break;
                            }
                        }
                    }
                }
                break;
                
            default:
                if(param == 0) param = 99;
                int bldgSize = buildings.size();
                if(bldgSize > 0) {
                    int npcId = param;
                    for(int i = 0; i < bldgSize; i++) {
                        Npc npc = (Npc)buildings.elementAt(i);
                        if(npc.kind == npcId && type == npc.depth) {
                            tipX = npc.posX - map.originX;
                            tipY = npc.posY - map.originY;
                            offset = npc.anchor.getOffset(2);
                            break;
                        }
                    }
                } else {
                    // With no buildings the anchor is world point (0, 0) converted to the screen.
                    tipX = 0 - map.originX;
                    tipY = 0 - map.originY;
                }
                break;
        }
        
        // Box size: the text area plus 10 px of height, and plus 20 px and two glyphs of width.
        tipHeight = height + 10;
        tipWidth = width + 20 + 2 * FontMetrics.glyphWidth;
        tipLeftX = tipX - (tipWidth >> 1);
        
        // Keeps the box on screen: a left of 200 with width 200 would end at 400, so the box moves
        // 80 px left to 120.
        if(tipLeftX + tipWidth > 320) {
            int overflow = tipLeftX + tipWidth - 320;
            tipLeftX -= overflow;
        } else if(tipLeftX < 0) {
            tipLeftX = 0;
        }
        
        int segment = 0;
        // Type 99 may force the side: 1 above the point, 2 below it. Otherwise an anchor below
        // screen y 120 puts the box above, lifted further by the anchor's offset, and the rest go
        // below.
        if(type == 99 && side > 0) {
            switch(side) {
                case 1:
                    tipY -= tipHeight + 7;
                    tipEdge = tipY + tipHeight - 2;
                    segment = 0;
                    break;
                case 2:
                    tipY += 7;
                    tipEdge = tipY - 6;
                    segment = 1;
                    break;
            }
        } else if(tipY > 120) {
            // Example: anchor y 150, tipHeight 42 and offset 40 give a top of 150 - 49 - 40 = 61
            // and a pointer edge at 61 + 40 = 101.
            tipY -= tipHeight + 7;
            tipY -= offset;
            tipEdge = tipY + tipHeight - 2;
            segment = 0;
        } else {
            tipY += 7;
            tipEdge = tipY - 6;
            segment = 1;
        }
        
        // Splits the screen into 80-px quarters for the pointer; quarters 1 and 3 move it 20 px
        // left, and the pointer is kept within 5..315 first.
        int pos;
        if(tipX >= 0 && tipX < 80) {
            pos = 0;
            if(tipX <= 4) tipX = 5;
        } else if(tipX >= 80 && tipX < 160) {
            pos = 1;
            tipX -= 20;
        } else if(tipX >= 160 && tipX < 240) {
            pos = 2;
        } else {
            pos = 3;
            if(tipX >= 316) tipX = 315;
            tipX -= 20;
        }
        
        // tipSide pairs the quarter with the side: quarters 0 and 2 give 2 above or 3 below,
        // quarters 1 and 3 give 0 above or 1 below.
        switch(pos) {
            case 0:
            case 2:
                tipSide = segment == 0 ? 2 : 3;
                break;
            case 1:
            case 3:
                tipSide = segment == 0 ? 0 : 1;
                break;
        }
        
        // The bubble waits one tick before it is drawn or takes keys; see dialogAnimating.
        dialogAnimating = true;
        dialogIndex = 0;
        scrollOffset = 0;
        hasDialog = true;
    }

    /**
     * 绘制 tooltip
     */
    private final void drawTipBubble(Graphics g) {
        // Drawn only after the first world tick has cleared dialogAnimating.
        if(hasDialog && !dialogAnimating)
            GraphicsUtil.drawTip(g, tipLeftX, tipY, tipWidth, tipHeight, tipSide, tipX, tipEdge);
    }

    /**
     * 开始过渡
     */
    public final void startTransition(int param, Script script, int type) {
        // Opening transition: the bars start at the current letterbox height, GameCanvas.enabled
        // is cleared so the world tick runs updateTransition, and GameCanvas.frames is set at once
        // to the letterbox left afterwards. Loading tips are switched off.
        inTransition = true;
        ending = false;
        GameCanvas.transitionStyle = type;
        
        // Without a letterbox the bars start at 120, fully black.
        if(GameCanvas.frames > 0)
            transitionFrom = GameCanvas.frames;
        else
            transitionFrom = 120;
        
        GameCanvas.enabled = false;
        transitionTo = param;
        
        if(transitionTo > 0)
            GameCanvas.frames = transitionTo;
        else
            GameCanvas.frames = 0;
        
        if(script != null)
            callback = script;
        
        Flow.tipsOn = 0;
    }

    /**
     * 结束过渡
     */
    public final void endTransition(int param, Script script, int type) {
        // Closing transition: style 99 empties every grid cell so the cells grow to black, bars
        // start from the current letterbox height, and with a script a partial close hides the HUD
        // panels.
        inTransition = false;
        GameCanvas.transitionStyle = type;
        
        if(type == 99) {
            for(int i = 0; i < 17; i++)
                for(int j = 0; j < 13; j++)
                    gridProgress[i][j] = 0;
        }
        
        // Keys stay off after the close; in this class only a style-100 opening turns them back
        // on.
        GameCanvas.keyEnabled = false;
        
        if(GameCanvas.frames > 0)
            transitionFrom = GameCanvas.frames;
        else
            transitionFrom = 0;
        
        GameCanvas.enabled = false;
        
        // A param of 0 means a full close to 120.
        if(param == 0)
            param = 120;
        transitionTo = param;
        
        if(script != null) {
            callback = script;
            if(transitionTo < 120)
                hidePanels(true);
        }
    }

    /**
     * 设置界面面板的隐藏状态
     */
    public static void hidePanels(boolean hide) {
        // Applies one hidden flag to HUD panels 1, 2 and 3, skipping any that GameData has not
        // created.
        Panel panel = GameData.getPanel(1);
        if(panel != null) panel.hidden = hide;
        
        panel = GameData.getPanel(2);
        if(panel != null) panel.hidden = hide;
        
        panel = GameData.getPanel(3);
        if(panel != null) panel.hidden = hide;
    }

    /**
     * 更新过渡
     */
    private final void updateTransition() {
        // Advances a transition each tick while input is off. inTransition true means the screen
        // is opening (startTransition); false means it is closing (endTransition). transitionStyle
        // picks the style: 0 and 100 move bars by 5 px a tick, 1 finishes in one step, and any
        // other value runs the grid.
        boolean ready = false;
        
        if(inTransition) {
            switch(GameCanvas.transitionStyle) {
                case 0:
                case 100:
                    // Bar styles finish once the bars have shrunk to transitionTo; from 120 to 0
                    // at 5 px a tick that takes 24 ticks.
                    if(transitionFrom <= transitionTo)
                        ready = true;
                    break;
                case 1:
                    ready = true;
                    transitionFrom = transitionTo;
                    break;
                default:
                    // Grid styles finish when advanceGrid reports the wipe done.
                    if(!gridRunning)
                        ready = true;
                    break;
            }
            
            if(ready) {
                // On finishing, input returns and stale keys are dropped.
                GameCanvas.enabled = true;
                GameCanvas.clearKeys();
                
                if(callback != null) {
                    callback.busy = false;
                    // With no letterbox left the HUD returns, in extended mode to the panelsHidden
                    // choice; with a letterbox it stays hidden. Style 100 also re-enables keys,
                    // which endTransition had turned off.
                    if(GameCanvas.frames <= 0) {
                        if(GameData.extendedMode)
                            hidePanels(panelsHidden);
                        else
                            hidePanels(true);
                        if(GameCanvas.transitionStyle == 100)
                            GameCanvas.keyEnabled = true;
                    } else {
                        hidePanels(true);
                    }
                } else {
                    if(GameData.extendedMode)
                        hidePanels(panelsHidden);
                    else
                        hidePanels(true);
                }
                
                resetGrid();
                
                // Restarts the background music if sound is on and the player is not already
                // playing.
                if(GameCanvas.sound > 0 && GameCanvas.midiPlayer != null && 
                   GameCanvas.midiPlayer.player.getState() != Player.STARTED) {
                    GameCanvas.playMusic("bgm1.mid");
                    GameCanvas.midiPlayer.restart();
                }
            } else {
                switch(GameCanvas.transitionStyle) {
                    case 0:
                    case 100:
                        transitionFrom -= 5;
                        break;
                    case 1:
                        transitionFrom -= transitionTo;
                        if(transitionFrom < 0)
                            transitionFrom = 0;
                        break;
                    default:
                        if(transitionFrom != 0)
                            transitionFrom = 0;
                        advanceGrid(true);
                        break;
                }
            }
        } else {
            // When closing, styles 0 and 1 grow the bars and every other style waits on the grid.
            switch(GameCanvas.transitionStyle) {
                case 0:
                case 1:
                    if(transitionFrom >= transitionTo)
                        ready = true;
                    break;
                default:
                    if(!gridRunning)
                        ready = true;
                    break;
            }
            
            if(ready) {
                GameCanvas.enabled = true;
                GameCanvas.clearKeys();
                switch(GameCanvas.transitionStyle) {
                    case 0:
                    case 1:
                        // A partial close leaves a letterbox of transitionTo; a full close sets
                        // ending and clears frames, since the bars themselves now cover the
                        // screen.
                        if(transitionTo < 120) {
                            GameCanvas.frames = transitionTo;
                        } else {
                            ending = true;
                            GameCanvas.frames = 0;
                        }
                        break;
                    default:
                        // A grid close ends fully black: transitionFrom moves up to the target (or
                        // to 120) and frames become 120.
                        int diff = transitionTo - transitionFrom;
                        if(diff > 0)
                            transitionFrom += diff;
                        else
                            transitionFrom = 120;
                        ending = true;
                        GameCanvas.frames = 120;
                        break;
                }
                
                resetGrid();
                
                // A queued fight starts now, under the black screen; otherwise the script resumes.
                if(pendingFight > 0) {
                    beginFight(pendingFight);
                    pendingFight = 0;
                } else if(callback != null) {
                    callback.busy = false;
                }
            } else {
                switch(GameCanvas.transitionStyle) {
                    case 0:
                        // Style 0 grows by 5 px a tick: 0 to 120 takes 24 ticks.
                        transitionFrom += 5;
                        break;
                    case 1:
                        // Style 1 jumps straight to the target, capped at 120.
                        int diff = transitionTo - transitionFrom;
                        transitionFrom += Math.abs(diff);
                        if(transitionFrom > 120)
                            transitionFrom = 120;
                        break;
                    default:
                        advanceGrid(false);
                        break;
                }
            }
        }
    }

    /**
     * 推进网格动画
     */
    private void advanceGrid(boolean reverse) {
        // Acts on every second call. Each step widens the region by one column and one row up to
        // 17x13, so the wipe spreads diagonally from the top-left. Forward, each cell in the
        // region grows by 2 px up to 20; in reverse each shrinks by 2 px while its offset grows by
        // 2, so it shrinks toward its lower-right corner.
        boolean colsDone = false;
        boolean rowsDone = false;
        
        gridTick++;
        if(gridTick % 2 > 0) return;
        
        if(gridCols < 17)
            gridCols++;
        else
            colsDone = true;
        
        if(gridRows < 13)
            gridRows++;
        else
            rowsDone = true;
        
        if(!reverse) {
            int activeCount = 0;
            for(int col = 0; col < gridCols; col++) {
                for(int row = 0; row < gridRows; row++) {
                    if(gridProgress[col][row] < 20) {
                        gridProgress[col][row] += 2;
                        activeCount++;
                    }
                }
            }
            
            // Forward ends when the region is full and no cell grew this step; reverse ends as
            // soon as the region is full, after 17 steps or 34 calls.
            if(colsDone && rowsDone && activeCount == 0)
                gridRunning = false;
        } else {
            for(int col = 0; col < gridCols; col++) {
                for(int row = 0; row < gridRows; row++) {
                    if(gridProgress[col][row] > 0) {
                        gridProgress[col][row] -= 2;
                        gridOffset[col][row] += 2;
                    }
                }
            }
            
            if(colsDone && rowsDone)
                gridRunning = false;
        }
    }

    /**
     * 重置网格
     */
    private void resetGrid() {
        // Only the grid style (transitionStyle 99) is reset. Cells return to full size, offsets to zero
        // and the region to empty, ready for the next grid pass.
        if(GameCanvas.transitionStyle != 99) return;
        gridCols = 0;
        gridRows = 0;
        gridOffset = null;
        gridOffset = new int[17][13];
        for(int i = 0; i < 17; i++)
            for(int j = 0; j < 13; j++)
                gridProgress[i][j] = 20;
        gridTick = 0;
        gridRunning = true;
    }

    /**
     * 开始战斗
     */
    private void beginFight(int fightId) {
        // Drops keys and the letterbox, remembers the map and the fight id, and switches to
        // loading with loadMode 3.
        GameCanvas.clearKeys();
        GameCanvas.frames = 0;
        mapIndex = map.id;
        popupIndex = fightId;
        Flow.loadMode = 3;
        Flow.goTo(22);
    }

    /**
     * 设置摇晃
     */
    public final void setShake(int count) {
        // Counted down once per intro or world tick and cleared below 0, so setShake(20) shakes
        // for 21 ticks.
        shake = count;
        shaking = true;
    }

    /**
     * 设置闪屏
     */
    public final void setFade(int count) {
        // Counted like shake; the flash is black on frame counts divisible by 4 and white on the
        // others.
        fadeFrames = count;
        fading = true;
    }

    public final void startPopupTimer(int duration, Script script) {
        // While no popup is open, tick releases the script once duration seconds have passed,
        // since it divides elapsed ms by 1000.
        popupStartTime = System.currentTimeMillis();
        popupDuration = duration;
        callback = script;
    }

    /**
     * Places sprites into sortedObjects before the first element whose posY is at or above theirs,
     * so equal y puts the newcomer behind. With extra given, only it is placed; otherwise each
     * element of list is placed in turn.
     */
    private static void insertSorted(Vector list, Sprite extra) {
        int idx;
        boolean inserted = false;
        int size;
        if(extra != null) {
            size = sortedObjects.size();
            for(idx = 0; idx < size; idx++) {
                Sprite e = (Sprite)sortedObjects.elementAt(idx);
                if(e.posY >= extra.posY) {
                    sortedObjects.insertElementAt(extra, idx);
                    inserted = true;
                    break;
                }
            }
            if(!inserted)
                sortedObjects.addElement(extra);
            return;
        }
        
        size = list.size();
        for(idx = 0; idx < size; idx++) {
            Sprite listElem = (Sprite)list.elementAt(idx);
            inserted = false;
            int count = sortedObjects.size();
            for(int i = 0; i < count; i++) {
                Sprite e = (Sprite)sortedObjects.elementAt(i);
                // Layered effects are passed over as comparison points, so list elements are
                // ordered against the other sprites only.
                if(e instanceof Effect && ((Effect)e).layer != 0)
                    continue;
                if(e.posY >= listElem.posY) {
                    sortedObjects.insertElementAt(listElem, i);
                    inserted = true;
                    break;
                }
            }
            if(!inserted)
                sortedObjects.addElement(listElem);
        }
    }

    /**
     * Inserts item in y order at once and marks the list for the next flush; a null item only
     * marks it.
     */
    public final void addRenderable(boolean unused, Sprite item) {
        if(item != null) {
            insertSorted(null, item);
        }
        dirty = true;
    }

    /**
     * The first flush copies objects as they are, then inserts buildings, monsters, effects,
     * overlays and finally the player by y. Later flushes hand the existing list to DropTable.sort
     * instead of rebuilding it.
     */
    private void flushRenderables() {
        if(!dirty) return;
        
        if(firstLoad) {
            int size = objects.size();
            sortedObjects.removeAllElements();
            for(int i = 0; i < size; i++) {
                sortedObjects.addElement(objects.elementAt(i));
            }
            
            if(buildings.size() > 0)
                insertSorted(buildings, null);
            if(monsters.size() > 0)
                insertSorted(monsters, null);
            if(effects.size() > 0)
                insertSorted(effects, null);
            if(overlays.size() > 0)
                insertSorted(overlays, null);
            
            insertSorted(null, player);
            firstLoad = false;
        } else {
            DropTable.sort(sortedObjects);
        }
        
        dirty = false;
    }

    /**
     * 绘制文字与字块
     */
    private void drawGrid(Graphics g, int x, int y, int type, int[][] data) {
        // Type 0 draws loaded dialog text in grey fadeLevel, 1 draws revealed cells from
        // spriteSheet, 2 draws title characters by the counts in revealRows, 3 draws title lines
        // in their own shades, and 4 draws the current title line in grey fadeLevel.
        switch(type) {
            case 0:
                if(dialogTextLines != null) {
                    int len = dialogTextLines.length;
                    if(fadeLevel < 0)
                        fadeLevel = 0;
                    g.setColor(fadeLevel, fadeLevel, fadeLevel);
                    for(int i = 0; i < len; i++)
                        g.drawString(dialogTextLines[i], x, y + i * FontMetrics.fontHeight, 0);
                }
                break;
                
            case 1:
                if(spriteSheet != null && data != null && revealCounts != null) {
                    for(int row = 0; row < revealRows.length; row++) {
                        // Cells run down a column 20 px apart and rows step 25 px to the left, so
                        // the text reads top to bottom, right to left.
                        for(int col = 0; col < revealCounts[row]; col++) {
                            int val = data[row][col];
                            // A value picks its sheet cell: 8 gives column 8 / 6 = 1 and row 8 % 6
                            // = 2, the 19x16 cell at (19, 32).
                            int sx = val / 6 * 19;
                            int sy = (val % 6) << 4;
                            GraphicsUtil.drawRegion(g, spriteSheet, x - row * 25, y + col * 20, sx, sy, 19, 16, 0);
                        }
                    }
                }
                break;
                
            case 2:
                if(titleLines != null) {
                    g.setColor(0xffffff);
                    for(int row = 0; row <= titleIndex; row++) {
                        // Only lines up to titleIndex are drawn, each up to the count in
                        // revealRows[row][0].
                        for(int col = 0; col < revealRows[row][0]; col++)
                            g.drawChar(titleLines[row].charAt(col), x + col * FontMetrics.glyphWidth, y + row * FontMetrics.fontHeight, 0);
                    }
                }
                break;
                
            case 3:
                if(titleLines != null) {
                    for(int row = 0; row <= titleIndex; row++) {
                        g.setColor(titleShades[row], titleShades[row], titleShades[row]);
                        g.drawString(titleLines[row], x, y + row * FontMetrics.fontHeight, 0);
                    }
                }
                break;
                
            case 4:
                if(titleLines != null) {
                    g.setColor(fadeLevel, fadeLevel, fadeLevel);
                    g.drawString(titleLines[titleIndex], x, y, 0);
                }
                break;
        }
    }

    /**
     * 加载对话
     */
    public final void loadDialog(String filename, int mode, int lineWidth) {
        // Reads one UTF string from the resource "/" + filename and wraps it to lineWidth.
        // dialogTextLines is nulled first, so on a read failure it stays null and drawGrid type 0
        // draws nothing; the stack trace is printed and the call returns normally.
        String path = "/" + filename;
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        
        try {
            dialogTextLines = null;
            String text = dis.readUTF();
            dialogTextLines = GraphicsUtil.wrap(FontMetrics.font, text, lineWidth);
            dis.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private static void releaseTitle() {
        // Lets the next reveal start from row 0 with fresh counts, which intro step 4 allocates.
        revealCounts = null;
        revealIndex = 0;
    }

    /**
     * Key type 2 moves the active tab's cursor back and 3 forward, wrapping over count entries: at
     * 0 with count 6, type 2 gives 5. A count of 0 or less does nothing.
     */
    private static void moveCursor(int type, int count) {
        if(count <= 0) return;
        
        boolean moved = false;
        switch(type) {
            case 2:
                if(menuCursor[selectedTab] > 0)
                    menuCursor[selectedTab]--;
                else
                    menuCursor[selectedTab] = count - 1;
                moved = true;
                break;
            case 3:
                if(menuCursor[selectedTab] < count - 1)
                    menuCursor[selectedTab]++;
                else
                    menuCursor[selectedTab] = 0;
                moved = true;
                break;
        }
        
        if(moved) {
            // A move on tab 0 changes the menu page, so the deeper cursors, scroll and selection
            // are reset.
            switch(selectedTab) {
                case 0:
                    selectedTab = 0;
                    scrollOffset = 0;
                    menuCursor[1] = 0;
                    menuCursor[2] = 0;
                    selectedEntry = null;
                    selectPanel = null;
                    break;
            }
        }
    }

    /**
     * Moves between tabs with key types 0 and 1, per page. Page 4 walks its goods list in
     * menuCursor[1] with a 4-row window, page 5 walks its list without scrolling, and other pages
     * step selectedTab, wrapping to 0 past the last tab.
     */
    private static void navigateMenu(int type, int count) {
        switch(menuCursor[0]) {
            case 4:
                switch(type) {
                    case 0:
                        // At the top entry key type 0 leaves the list for tab 0; otherwise it
                        // moves up and pulls the window along.
                        if(menuCursor[1] == 0) {
                            selectedTab = 0;
                            scrollOffset = 0;
                        } else if(menuCursor[1] > 0) {
                            menuCursor[1]--;
                            if(menuCursor[selectedTab] < scrollOffset && menuCursor[selectedTab] >= 0)
                                scrollOffset--;
                        }
                        subIndex = 0;
                        break;
                        
                    case 1:
                        // At the last entry key type 1 returns to tab 0, or from tab 0 enters the
                        // list. Otherwise it enters from tab 0 or moves down, scrolling once the
                        // cursor passes the fourth visible row.
                        if(menuCursor[1] == count - 1) {
                            if(selectedTab > 0) {
                                selectedTab = 0;
                                menuCursor[1] = 0;
                                scrollOffset = 0;
                            } else {
                                selectedTab = 1;
                            }
                        } else if(menuCursor[1] < count - 1) {
                            if(selectedTab == 0)
                                selectedTab = 1;
                            else {
                                menuCursor[1]++;
                                if(menuCursor[selectedTab] >= scrollOffset + 4)
                                    scrollOffset++;
                            }
                        }
                        subIndex = 0;
                        break;
                }
                break;
                
            case 5:
                switch(type) {
                    case 0:
                        if(menuCursor[1] == 0)
                            selectedTab = 0;
                        else if(menuCursor[1] > 0)
                            menuCursor[1]--;
                        break;
                    case 1:
                        if(menuCursor[1] == count - 1) {
                            selectedTab = 0;
                            menuCursor[1] = 0;
                        } else if(menuCursor[1] < count - 1) {
                            if(selectedTab == 0)
                                selectedTab = 1;
                            else
                                menuCursor[1]++;
                        }
                        break;
                }
                break;
                
            default:
                switch(type) {
                    case 0:
                        if(selectedTab > 0) {
                            if(menuCursor[0] == 1 && selectedTab == 2) {
                                menuCursor[1] = 0;
                                menuCursor[2] = 0;
                                scrollOffset = 0;
                            }
                            selectedTab--;
                        }
                        break;
                    case 1:
                        if(selectedTab < count - 1) {
                            // The bag page enters its grid only when the bag has entries, and
                            // resets the grid cursor on entry.
                            if(menuCursor[0] == 2) {
                                if(player.bag.size() > 0)
                                    menuCursor[++selectedTab] = 0;
                            } else {
                                selectedTab++;
                                menuCursor[selectedTab] = 0;
                            }
                        } else {
                            selectedTab = 0;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Key 31 backs out one tab, or from tab 0 closes the menu into the world (state 20) and drops
     * the shop sheet.
     */
    private void handleMenuKey(int key) {
        switch(key) {
            case 31:
                if(selectedTab > 0)
                    selectedTab--;
                else {
                    shopPanel = null;
                    Flow.goTo(20);
                    subIndex = 0;
                    scrollOffset = 0;
                }
                break;
        }
    }

    /**
     * Rebuilds the sheet from player.stats.encounter on every call.
     */
    private static void initShop() {
        shopPanel = null;
        if(shopPanel == null) {
            shopPanel = GameData.createSheet(player.stats.encounter, null, -1, true, 0, 1, true);
        }
    }

    /**
     * Input for the panel in selectPanel, chosen by its alignment: 15 quantity, 17 and 18 entries
     * of the learned and equipped lists, 19 goods in the bag, 20 skill items in the bag, 101
     * quantity for the shop list. Paths that reach the end animate the cursor and drop the keys.
     */
    private void handleShopKey(int key) {
        switch(selectPanel.alignment) {
            case 15: {
                // Alignment 15 is the quantity picker. Buying a skill item (detailPanel open), the
                // unit is its price and the cap is what gold allows: gold 250 at price 40 allows
                // 6. Selling goods caps at the entry's count; selling skill items caps at the sum
                // of all matching bag stacks, at the item's sellPrice.
                int price = 0;
                int maxQty = 0;
                
                if(detailPanel != null) {
                    price = ((Skill)selectedItem).price;
                    maxQty = player.gold / price;
                } else {
                    if(selectedEntry == null) return;
                    
                    switch(selectedEntry[0]) {
                        case 1: {
                            Goods goods = GameData.getGoods(selectedEntry[1]);
                            price = goods.value;
                            maxQty = selectedEntry[2];
                            break;
                        }
                        case 2: {
                            int size = player.bag.size();
                            for(int i = 0; i < size; i++) {
                                short[] entry = (short[])player.bag.elementAt(i);
                                if(entry[1] == selectedEntry[1] && entry[0] == selectedEntry[0])
                                    maxQty += entry[2];
                            }
                            Skill skill = GameData.getSkill(selectedEntry[1]);
                            price = skill.sellPrice;
                            break;
                        }
                    }
                }
                
                switch(key) {
                    // Key 2 counts down and wraps from 1 to the cap; key 3 counts up to the cap,
                    // or while still affordable when there is no cap.
                    case 2:
                        if(quantity == 1)
                            quantity = maxQty;
                        else
                            quantity--;
                        totalPrice = quantity * price;
                        break;
                    case 3:
                        if(maxQty > 0) {
                            if(quantity < maxQty)
                                quantity++;
                        } else if((quantity + 1) * price <= player.gold) {
                            quantity++;
                        }
                        totalPrice = quantity * price;
                        break;
                    case 30:
                    case 4:
                        if(detailPanel != null) {
                            // countStock reports how many bag entries the purchase needs; it goes
                            // through only if that many are free.
                            int needSpace = player.countStock(2, ((Skill)selectedItem).id, quantity);
                            int bagSize = player.bag.size();
                            if(FontMetrics.bagCapacity - bagSize < needSpace) {
                                openPopup("背包空间不足", 2, 2, null);
                            } else {
                                player.gold -= totalPrice;
                                player.addStock(2, ((Skill)selectedItem).id, quantity);
                                openPopup("购买成功，请及时保存", 2, 2, null);
                            }
                        } else {
                            // Selling credits gold, removes the stock and rebuilds the learned
                            // list for goods. When no stack of skill item 15 remains, entry 3 of
                            // both slot tables in player.stats is cleared. The cursor is then
                            // pulled back inside the shortened bag.
                            player.gold += totalPrice;
                            player.removeStock(selectedEntry[0], selectedEntry[1], quantity);
                            if(selectedEntry[0] == 1) {
                                player.buildLearnedList();
                            } else if(selectedEntry[0] == 2) {
                                int found = 0;
                                for(int i = 0; i < player.bag.size(); i++) {
                                    if(((short[])player.bag.elementAt(i))[0] != 2) continue;
                                    short[] entry = (short[])player.bag.elementAt(i);
                                    if(entry[0] == selectedEntry[0] && entry[1] == selectedEntry[1])
                                        found = 1;
                                }
                                if(found == 0 && selectedEntry[0] == 2) {
                                    switch(selectedEntry[1]) {
                                        case 15:
                                            player.stats.slots[0][3][0] = 0;
                                            player.stats.slots[0][3][1] = 0;
                                            player.stats.slots[1][3][0] = 0;
                                            player.stats.slots[1][3][1] = 0;
                                            break;
                                    }
                                }
                            }
                            if(player.bag != null && player.bag.size() > 0) {
                                int bagSize = player.bag.size();
                                if(menuCursor[selectedTab] >= bagSize)
                                    menuCursor[selectedTab] = bagSize - 1;
                            }
                        }
                        // Confirming or cancelling closes the picker; a buy also forgets
                        // selectedItem.
                        selectPanel = null;
                        selectedEntry = null;
                        if(detailPanel != null)
                            selectedItem = null;
                        break;
                    case 31:
                        selectPanel = null;
                        selectedEntry = null;
                        if(detailPanel != null)
                            selectedItem = null;
                        break;
                }
                break;
            }
                
            case 17:
                if(selectedEntry == null) return;
                
                switch(key) {
                    case 0:
                    case 1:
                        // Alignments 17 and 18 offer two options toggled by key types 0 and 1;
                        // option 0 acts and option 1 closes.
                        itemIndex = itemIndex == 0 ? 1 : 0;
                        break;
                    case 30:
                    case 4:
                        switch(itemIndex) {
                            case 0:
                                // For findItemSlot's result, -1 does nothing more, 0 clamps the
                                // cursor into the current list length and resets the player's
                                // task, and any other value resets the task and adds the item to
                                // that slot.
                                short itemId = player.findItemSlot(selectedEntry[1]);
                                selectPanel = null;
                                selectedEntry = null;
                                itemIndex = 0;
                                
                                switch(itemId) {
                                    case -1:
                                        break;
                                    case 0:
                                        int count = 0;
                                        switch(menuCursor[0]) {
                                            case 1:
                                                count = player.learnedList.size();
                                                break;
                                            case 2:
                                                count = player.bag.size();
                                                break;
                                        }
                                        if(menuCursor[selectedTab] >= count)
                                            menuCursor[selectedTab] = count - 1;
                                        player.setTask(-1, true, 0, player.emptyTask);
                                        break;
                                    default:
                                        player.setTask(-1, true, 0, player.emptyTask);
                                        player.addItem(1, itemId, 1);
                                        break;
                                }
                                break;
                            case 1:
                                selectPanel = null;
                                selectedEntry = null;
                                itemIndex = 0;
                                break;
                        }
                        break;
                    case 31:
                        selectPanel = null;
                        selectedEntry = null;
                        itemIndex = 0;
                        break;
                }
                break;
                
            case 18:
                if(selectedEntry == null) return;
                
                switch(key) {
                    case 0:
                    case 1:
                        itemIndex = itemIndex == 0 ? 1 : 0;
                        break;
                    case 30:
                    case 4:
                        switch(itemIndex) {
                            case 0:
                                // Uses the equipped entry, then clamps the cursor to the new
                                // equipped list length.
                                player.cursor = 0;
                                player.useItem(selectedEntry[1]);
                                if(player.equippedList != null) {
                                    int count = player.equippedList.size();
                                    if(menuCursor[selectedTab] >= count)
                                        menuCursor[selectedTab] = count - 1;
                                }
                                selectPanel = null;
                                selectedEntry = null;
                                itemIndex = 0;
                                break;
                            case 1:
                                selectPanel = null;
                                selectedEntry = null;
                                itemIndex = 0;
                                break;
                        }
                        break;
                    case 31:
                        selectPanel = null;
                        selectedEntry = null;
                        itemIndex = 0;
                        break;
                }
                break;
                
            case 19:
                if(selectedEntry == null) return;
                
                switch(key) {
                    // Alignments 19 and 20 offer three options wrapping over 0..2: 0 uses the
                    // item, 1 sells it through the quantity picker, 2 closes.
                    case 0:
                        if(itemIndex > 0)
                            itemIndex--;
                        else
                            itemIndex = 2;
                        break;
                    case 1:
                        if(itemIndex < 2)
                            itemIndex++;
                        else
                            itemIndex = 0;
                        break;
                    case 30:
                    case 4:
                        switch(itemIndex) {
                            case 0:
                                short itemId = player.findItemSlot(selectedEntry[1]);
                                selectPanel = null;
                                selectedEntry = null;
                                itemIndex = 0;
                                
                                switch(itemId) {
                                    case -1:
                                        break;
                                    case 0:
                                        int count = player.bag.size();
                                        if(menuCursor[selectedTab] >= count)
                                            menuCursor[selectedTab] = count - 1;
                                        player.setTask(-1, true, 0, player.emptyTask);
                                        break;
                                    default:
                                        player.setTask(-1, true, 0, player.emptyTask);
                                        player.addItem(1, itemId, 1);
                                        break;
                                }
                                break;
                            case 1:
                                // Selling goods reopens the picker as alignment 15 with one unit
                                // priced at goods.value.
                                if(selectedEntry[2] > 0) {
                                    Goods goods = GameData.getGoods(selectedEntry[1]);
                                    selectPanel = GameData.getPanel(15);
                                    quantity = 1;
                                    totalPrice = 1 * goods.value;
                                }
                                break;
                            case 2:
                                selectPanel = null;
                                selectedEntry = null;
                                break;
                        }
                        amountStep = 0;
                        amountOffset = 0;
                        itemIndex = 0;
                        break;
                    case 31:
                        selectPanel = null;
                        selectedEntry = null;
                        amountStep = 0;
                        amountOffset = 0;
                        itemIndex = 0;
                        break;
                }
                break;
                
            case 20:
                if(selectedEntry == null) return;
                
                switch(key) {
                    case 0:
                        if(itemIndex > 0)
                            itemIndex--;
                        else
                            itemIndex = 2;
                        break;
                    case 1:
                        if(itemIndex < 2)
                            itemIndex++;
                        else
                            itemIndex = 0;
                        break;
                    case 30:
                    case 4:
                        switch(itemIndex) {
                            case 0:
                                player.cursor = 0;
                                // Item 5 cannot be used from the menu page (state 23) and gets an
                                // explanation; other items show the cooldown message when useItem
                                // refuses and no popup is already up.
                                if(selectedEntry[1] == 5 && Flow.currentState == 23) {
                                    openPopup("请在战斗中按*键使用血怒石", 2, 2, null);
                                } else {
                                    if(!player.useItem(selectedEntry[1]) && popupLines == null)
                                        openPopup("冷却时间没有到", 2, 2, null);
                                }
                                selectPanel = null;
                                selectedEntry = null;
                                break;
                            case 1:
                                if(selectedEntry[2] > 0) {
                                    // Item 5 and skill items of kind 4 cannot be sold; others open
                                    // the picker at one unit of sellPrice.
                                    if(selectedEntry[1] == 5) {
                                        openPopup("特殊物品不能出售", 2, 2, null);
                                    } else {
                                        Skill skill = GameData.getSkill(selectedEntry[1]);
                                        if(skill.kind == 4) {
                                            openPopup("不能变卖任务物品", 2, 2, null);
                                            selectPanel = null;
                                            selectedEntry = null;
                                        } else {
                                            selectPanel = GameData.getPanel(15);
                                            quantity = 1;
                                            totalPrice = 1 * skill.sellPrice;
                                        }
                                    }
                                }
                                break;
                            case 2:
                                selectPanel = null;
                                selectedEntry = null;
                                break;
                        }
                        amountStep = 0;
                        amountOffset = 0;
                        itemIndex = 0;
                        break;
                    case 31:
                        selectPanel = null;
                        selectedEntry = null;
                        amountStep = 0;
                        amountOffset = 0;
                        itemIndex = 0;
                        break;
                }
                break;
                
            case 101: {
                // Alignment 101 picks a quantity from the shop list: goods use their value and
                // skill items their sellPrice as the unit.
                int price = 0;
                short itemId = 0;
                
                switch(listType) {
                    case 0:
                    case 1: {
                        Goods goods = (Goods)shopItems.elementAt(itemIndex);
                        price = goods.value;
                        itemId = goods.id;
                        break;
                    }
                    case 2: {
                        Skill skill = (Skill)shopItems.elementAt(itemIndex);
                        price = skill.sellPrice;
                        itemId = skill.id;
                        break;
                    }
                }
                
                switch(key) {
                    case 2:
                        if(quantity > 1)
                            quantity--;
                        totalPrice = quantity * price;
                        break;
                    case 3:
                        // Raising stops before the total would reach gold: with gold 100 and price
                        // 30, quantities up to 3 are allowed (total 90) and a fourth is refused
                        // since 90 + 30 is not below 100.
                        if(totalPrice + price < player.gold)
                            quantity++;
                        totalPrice = quantity * price;
                        break;
                    case 30:
                        // Key 30 pays and adds the stock, then falls through to close the picker
                        // like key 31.
                        player.gold -= totalPrice;
                        player.addStock(listType, itemId, quantity);
                    case 31:
                        selectPanel = null;
                        break;
                }
                break;
            }
        }
        // Every path that does not return early ends here, so the cursor animation advances and
        // keys are dropped once per handled press.
        animateCursor();
        GameCanvas.clearKeys();
    }

    private void handleBuy() {
        // Key 30 or 4 buys selectedGoods if gold covers its price, adds it, counts the purchase in
        // player.gives and opens the equip question as menuState 1; otherwise a not-enough-money
        // popup opens. Key 31 closes the prompt.
        int key = GameCanvas.getKey();
        switch(key) {
            case 30:
            case 4:
                if(selectedGoods == null) return;
                
                if(player.gold >= selectedGoods.price) {
                    player.gold -= selectedGoods.price;
                    GameScreen screen = Flow.screen;
                    if(screen.selectedGoods != null) {
                        player.addItem(1, screen.selectedGoods.id, 1);
                        screen.menuState = 1;
                        screen.popupMode = 4;
                        screen.openPopup("购买成功，请及时保存，是否装备", 4, 2, null);
                        player.gives++;
                        itemIndex = 0;
                        screen.awaitingEquip = true;
                    }
                } else {
                    Flow.screen.openPopup("金钱不足", 7, 2, null);
                }
                break;
            case 31:
                confirmPanel = null;
                itemIndex = 0;
                awaitingEquip = false;
                break;
        }
    }

    /**
     * 打开菜单并定位光标
     */
    protected static void openMenu(int menu, int tab, int cursor) {
        // Opens menu page menu with tab and its cursor set, creating the cursor array on first
        // use, then switches to state 23.
        if(menuCursor == null)
            menuCursor = new int[3];
        selectedTab = tab;
        menuCursor[0] = menu;
        // Only the active tab's cursor is set; the others keep their values.
        menuCursor[selectedTab] = cursor;
        Flow.goTo(23);
    }

    protected final void loadMenuPanels() {
        // Loads panel 4 and panels 8 to 13 once; menuPanels[i] is page i.
        if(topPanel == null)
            topPanel = GameData.getPanel(4);
        if(menuPanels == null) {
            menuPanels = new Panel[6];
            for(int i = 0; i < 6; i++)
                menuPanels[i] = GameData.getPanel(i + 8);
        }
    }

    /**
     * Called after menu keys; does nothing until GameData.cursorAnim is loaded.
     */
    private static void animateCursor() {
        if(GameData.cursorAnim != null)
            GameData.cursorAnim.play(-1);
    }

    public final void update() {
        // Runs one menu tick in state 23. Cursors and the player's lists are created lazily, then
        // the key goes to the first owner found: an open popup, selectPanel, or Flow's overwrite,
        // list and choice panels. Only when none is open does the page in menuCursor[0] handle it.
        if(menuCursor == null) {
            menuCursor = new int[3];
            menuCursor[0] = 0;
            menuCursor[1] = 0;
            menuCursor[2] = 0;
        }
        
        if(player.learnedList == null)
            player.buildLearnedList();
        if(player.equippedList == null)
            player.buildEquippedList();
        if(shopPanel == null) {
            initShop();
        }
        
        int key = GameCanvas.pollKey(true);
        
        if(popupType > 0) {
            updatePopup();
            return;
        }
        
        if(selectPanel != null) {
            handleShopKey(key);
            return;
        }
        
        if(Flow.overwritePanel != null) {
            // A chosen slot asks before overwriting; the answer is handled as menuState 3.
            if(Flow.handleOverwriteKey(key)) {
                menuState = 3;
                openPopup("是否覆盖当前进度", 4, 2, null);
            }
            return;
        }
        
        if(Flow.listPanel != null) {
            Flow.handleListKey(key);
            return;
        }
        
        if(Flow.choicePanel != null) {
            Flow.handleChoiceKey(key);
            return;
        }
        
        // Key 20 returns to tab 0 on any page.
        if(key == 20) {
            selectedTab = 0;
        } else {
            switch(menuCursor[0]) {
                case 0:
                    // Page 0: moveCursor changes the page among six, navigateMenu steps within one
                    // tab, and key 31 closes.
                    moveCursor(key, 6);
                    navigateMenu(key, 1);
                    handleMenuKey(key);
                    break;
                    
                case 1:
                    switch(selectedTab) {
                        case 0:
                            moveCursor(key, 6);
                            break;
                        case 1:
                            moveCursor(key, 2);
                            break;
                        case 2: {
                            // Page 1 tab 2 lists learned entries (menuCursor[1] 0) or equipped
                            // ones (1) in a 7-row window; confirm opens the matching action panel,
                            // 17 or 18, for the entry under the cursor.
                            int count = 0;
                            switch(menuCursor[1]) {
                                case 0:
                                    count = player.learnedList.size();
                                    break;
                                case 1:
                                    count = player.equippedList.size();
                                    break;
                            }
                            moveCursor(key, count);
                            // The window follows the cursor: it drops when the cursor goes above
                            // it and rises when the cursor passes the seventh visible row.
                            if(menuCursor[selectedTab] < scrollOffset && menuCursor[selectedTab] >= 0)
                                scrollOffset--;
                            if(menuCursor[selectedTab] >= scrollOffset + 7)
                                scrollOffset++;
                            switch(key) {
                                case 4:
                                    if(menuCursor[selectedTab] >= 0 && menuCursor[selectedTab] < count) {
                                        switch(menuCursor[1]) {
                                            case 0:
                                                selectedEntry = (short[])player.learnedList.elementAt(menuCursor[selectedTab]);
                                                selectPanel = GameData.getPanel(17);
                                                break;
                                            case 1:
                                                selectedEntry = (short[])player.equippedList.elementAt(menuCursor[selectedTab]);
                                                selectPanel = GameData.getPanel(18);
                                                break;
                                        }
                                    }
                                    break;
                            }
                            break;
                        }
                    }
                    navigateMenu(key, 3);
                    handleMenuKey(key);
                    animateCursor();
                    break;
                    
                case 2:
                    switch(selectedTab) {
                        case 0:
                            moveCursor(key, 6);
                            navigateMenu(key, 2);
                            break;
                        case 1:
                            // Page 2 tab 1 is the bag, a grid 7 wide with a 21-cell, three-row
                            // window. Key type 0 goes up a row or, from the top row, back to tab
                            // 0.
                            switch(key) {
                                case 0:
                                    if(menuCursor[selectedTab] >= 7) {
                                        menuCursor[selectedTab] -= 7;
                                        if(menuCursor[selectedTab] < scrollOffset)
                                            scrollOffset -= 7;
                                    } else {
                                        selectedTab = 0;
                                        scrollOffset = 0;
                                    }
                                    break;
                                case 1: {
                                    // Down a row with a bag of 10: rowEnd is 7, so a cursor at 8
                                    // wraps to tab 0, one at 2 moves to 9, and one at 5 lands past
                                    // the end and is clamped to 9 with the window moved a row.
                                    int bagSize = player.bag.size();
                                    if(bagSize % 7 > 0) {
                                        int rowEnd = bagSize / 7 * 7;
                                        if(menuCursor[selectedTab] >= rowEnd) {
                                            menuCursor[selectedTab] = 0;
                                            selectedTab = 0;
                                            scrollOffset = 0;
                                        } else {
                                            menuCursor[selectedTab] += 7;
                                            if(menuCursor[selectedTab] >= bagSize) {
                                                menuCursor[selectedTab] = bagSize - 1;
                                                scrollOffset += 7;
                                            } else if(menuCursor[selectedTab] >= scrollOffset + 21) {
                                                scrollOffset += 7;
                                            }
                                        }
                                    } else {
                                        // With only full rows, the last row wraps to tab 0
                                        // instead.
                                        if(menuCursor[selectedTab] >= bagSize - 7) {
                                            menuCursor[selectedTab] = 0;
                                            selectedTab = 0;
                                            scrollOffset = 0;
                                        } else {
                                            menuCursor[selectedTab] += 7;
                                            if(menuCursor[selectedTab] >= scrollOffset + 21)
                                                scrollOffset += 7;
                                        }
                                    }
                                    break;
                                }
                                case 2:
                                    if(menuCursor[selectedTab] > 0) {
                                        menuCursor[selectedTab]--;
                                        if(menuCursor[selectedTab] < scrollOffset)
                                            scrollOffset -= 7;
                                    }
                                    break;
                                case 3: {
                                    int bagSize = player.bag.size();
                                    if(menuCursor[selectedTab] < bagSize - 1) {
                                        menuCursor[selectedTab]++;
                                        if(menuCursor[selectedTab] >= scrollOffset + 21)
                                            scrollOffset += 7;
                                    }
                                    break;
                                }
                                case 4:
                                case 30: {
                                    int bagSize = player.bag.size();
                                    if(menuCursor[selectedTab] >= 0 && menuCursor[selectedTab] < bagSize) {
                                        // Goods open panel 19; skill items of kind 0, 1 or 3 open
                                        // panel 20; other kinds do nothing. Both switch the page
                                        // panel to mode 25.
                                        selectedEntry = (short[])player.bag.elementAt(menuCursor[selectedTab]);
                                        switch(selectedEntry[0]) {
                                            case 1:
                                                menuPanels[menuCursor[0]].setMode(25);
                                                selectPanel = GameData.getPanel(19);
                                                break;
                                            case 2:
                                                Skill skill = GameData.getSkill(selectedEntry[1]);
                                                switch(skill.kind) {
                                                    case 0:
                                                    case 1:
                                                    case 3:
                                                        menuPanels[menuCursor[0]].setMode(25);
                                                        selectPanel = GameData.getPanel(20);
                                                        itemIndex = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                        }
                                    }
                                    break;
                                }
                                case 31:
                                    // Key 31 in the bag returns to page 0 before handleMenuKey
                                    // also backs out a tab.
                                    menuCursor[0] = 0;
                                    break;
                            }
                            break;
                    }
                    handleMenuKey(key);
                    animateCursor();
                    break;
                    
                case 3:
                    switch(selectedTab) {
                        case 0:
                            moveCursor(key, 6);
                            navigateMenu(key, 2);
                            break;
                        case 1:
                            // Page 3 tab 1 holds six entries in two columns of three: key types 0
                            // and 1 move within 0..5 (leaving to tab 0 from the top), and 2 and 3
                            // jump between columns, any cursor above 2 going to 0 and the rest to
                            // 3.
                            switch(key) {
                                case 0:
                                    if(menuCursor[selectedTab] > 0)
                                        menuCursor[selectedTab]--;
                                    else {
                                        menuCursor[selectedTab] = 0;
                                        subIndex = 0;
                                        selectedTab = 0;
                                    }
                                    break;
                                case 1:
                                    if(menuCursor[selectedTab] < 5)
                                        menuCursor[selectedTab]++;
                                    else
                                        menuCursor[selectedTab] = 0;
                                    break;
                                case 2:
                                case 3:
                                    if(menuCursor[selectedTab] > 2)
                                        menuCursor[selectedTab] = 0;
                                    else
                                        menuCursor[selectedTab] = 3;
                                    break;
                            }
                            break;
                    }
                    handleMenuKey(key);
                    animateCursor();
                    break;
                    
                case 4: {
                    int goodsCount = GameData.goodsList.length;
                    switch(selectedTab) {
                        case 0: {
                            // 定位到第一个类别为 1 的项目
                            int i;
                            // Each tick on tab 0 parks menuCursor[1] on the first goods of
                            // category 1 and scrolls so it shows in the 4-row window: with 10
                            // goods and the first at 8, scroll becomes 10 - 4 = 6; at 2, scroll is
                            // 2.
                            for(i = 0; i < goodsCount && 
                                GameData.goodsList[i].category != 1; i++) {
                            }
                            if(i < goodsCount) {
                                if(i < goodsCount - 3)
                                    scrollOffset = i;
                                else
                                    scrollOffset = goodsCount - 4;
                                menuCursor[1] = i;
                            }
                            moveCursor(key, 6);
                            break;
                        }
                    }
                    navigateMenu(key, goodsCount);
                    handleMenuKey(key);
                    animateCursor();
                    break;
                }
                    
                case 5:
                    switch(selectedTab) {
                        case 0:
                            moveCursor(key, 6);
                            break;
                        case 1:
                            switch(key) {
                                // Page 5 tab 1 is the system list; confirm runs entries 0 to 6
                                // like the world's system panel, except that entry 1 closes to the
                                // world and entry 6 goes to state 9.
                                case 4:
                                    switch(menuCursor[selectedTab]) {
                                        case 0:
                                            Flow.helpOpen = true;
                                            break;
                                        case 1:
                                            Flow.goTo(20);
                                            break;
                                        case 2:
                                            Flow.overwrite = true;
                                            Flow.slot = 1;
                                            GameData.prepareOverwrite();
                                            Flow.overwritePanel = GameData.getPanel(21);
                                            break;
                                        case 3:
                                            Flow.overwrite = false;
                                            Flow.slot = 1;
                                            GameData.prepareOverwrite();
                                            Flow.overwritePanel = GameData.getPanel(21);
                                            break;
                                        case 4:
                                            Flow.soundSetting = GameCanvas.sound;
                                            Flow.choicePanel = GameData.getPanel(22);
                                            break;
                                        case 5:
                                            Flow.listPanel = GameData.getPanel(23);
                                            GameData.prepareLoad();
                                            break;
                                        case 6:
                                            Flow.goTo(9);
                                            break;
                                    }
                                    break;
                            }
                            break;
                    }
                    animateCursor();
                    navigateMenu(key, 7);
                    handleMenuKey(key);
                    break;
            }
        }
        
        if(topPanel != null) {
            animateCursor();
        }
    }

    /**
     * 更新覆盖层
     */
    private void updateOverlay() {
        // Once the callback reports closed it is dropped; with waitingClose it also closes map.npc
        // and releases the script, but only when map.npc exists. A callback still pending is asked
        // to close.
        if(callback != null) {
            if(callback.closed) {
                if(waitingClose) {
                    if(map.npc != null) {
                        map.npc.close();
                        callback.release();
                        callback = null;
                    }
                    waitingClose = false;
                } else {
                    callback = null;
                }
            }
            if(callback != null && callback.pending)
                callback.close();
        }
        
        // While ending, map.npc is closed when pending and released once it reports closed.
        if(ending && map != null && map.npc != null) {
            if(map.npc.closed) {
                map.npc.release();
                map.npc = null;
            } else if(map.npc.pending) {
                map.npc.close();
            }
        }
    }

    protected static void removeOverlay(int id) {
        // Releases and removes the first overlay whose sprite has layer id, then stops; later
        // matches stay.
        int size = overlays.size();
        for(int i = 0; i < size; i++) {
            Effect effect = (Effect)overlays.elementAt(i);
            if(effect.sprite.layer == id) {
                effect.sprite.release();
                effect.remove();
                return;
            }
        }
    }

    public final void tick() {
        // Runs one frame: first an open popup or the startPopupTimer wait, then the logic of the
        // current Flow state.
        switch(popupType) {
            case 0:
                // The startPopupTimer wait counts whole seconds.
                if(callback != null && popupDuration > 0 && popupStartTime > 0L) {
                    long elapsed = (System.currentTimeMillis() - popupStartTime) / 1000L;
                    if(elapsed >= popupDuration) {
                        callback.busy = false;
                        popupStartTime = 0L;
                        popupDuration = 0;
                    }
                }
                break;
            // Any open popup takes the tick; no state logic runs until it closes.
            case 1:
            case 3:
            case 4:
            case 5:
                updatePopup();
                return;
            case 2:
            case 6:
            case 7:
            case 8:
                updatePopup();
                return;
        }
        
        switch(Flow.currentState) {
            case 15:
                if(GameCanvas.isPressed(524288)) {
                    // Skipping jumps to step 6 with lastTick backdated 3 s, so the intro leaves at
                    // that step's first check.
                    if(skippable) {
                        introStep = 6;
                        lastTick = System.currentTimeMillis() - 3000L;
                    }
                }
                
                if(sprites != null && sprites.length > 0) {
                    for(int i = 0; i < sprites.length; i++)
                        sprites[i].update();
                }
                
                if(effectSprites != null && effectSprites[spriteIndex] != null)
                    effectSprites[spriteIndex].update();
                
                switch(introStep) {
                    case 0:
                        // Step 0 lowers the background by 8 px a tick until it reaches 240 minus
                        // its height, then sets bgOffsetY 20 lower so the copy drawn at bgOffsetY
                        // - 20 ends flush with the screen bottom. It falls into step 1, so the
                        // text reveal runs during the scroll.
                        if(bgOffsetY >= 240 - GameData.backgroundImage.getHeight()) {
                            introStep++;
                            bgOffsetY = 260 - GameData.backgroundImage.getHeight();
                        } else {
                            bgOffsetY += 8;
                        }
                        // 与步骤 1 共用下方的文字显现逻辑
                    case 1:
                        if(scrollY < 20)
                            scrollY += 2;
                        // Every 250 ms one more cell of the current row shows, or the reveal moves
                        // to the next row, so a row of 8 cells takes nine steps. After the last
                        // row a 3 s hold precedes the flash and shake that start step 2.
                        if(System.currentTimeMillis() - lastTick > 250L) {
                            if(revealIndex < revealRows.length) {
                                if(revealCounts[revealIndex] < revealRows[revealIndex].length)
                                    revealCounts[revealIndex]++;
                                else
                                    revealIndex++;
                                lastTick = System.currentTimeMillis();
                            } else if(System.currentTimeMillis() - lastTick > 3000L) {
                                releaseTitle();
                                lastTick = 0L;
                                setFade(10);
                                setShake(20);
                                introStep++;
                            }
                        }
                        break;
                    case 2:
                        // Step 2 waits for the flash and shake to end, then moves the animation
                        // down-left 5 px a tick; from y -20 to 250 that takes 54 ticks. The next
                        // animation then starts at (210, -20) at 2 px a tick.
                        if(!fading && !shaking) {
                            if(spriteY < 250) {
                                spriteX -= spriteStep;
                                spriteY += spriteStep;
                            } else {
                                introStep++;
                                spriteIndex++;
                                spriteX = 210;
                                spriteY = -20;
                                spriteStep = 2;
                            }
                        }
                        break;
                    case 3:
                        // Step 3 scrolls the sky back to -162 first, then moves the animation down
                        // to y 158, then plays the next one once with a short shake.
                        if(scrollY > -162)
                            scrollY -= 2;
                        else if(spriteY < 158) {
                            spriteX -= spriteStep;
                            spriteY += spriteStep;
                        } else {
                            spriteIndex++;
                            effectSprites[spriteIndex].reset();
                            effectSprites[spriteIndex].play(1);
                            introStep++;
                            setShake(10);
                        }
                        break;
                    case 4:
                        // Step 4 waits for that animation to finish, then prepares the second
                        // reveal from reserved2 and starts the blink.
                        if(effectSprites[spriteIndex].isFinished()) {
                            spriteIndex++;
                            introStep++;
                            blink = true;
                            revealRows = reserved2;
                            revealCounts = new int[revealRows.length];
                            lastTick = System.currentTimeMillis();
                        }
                        break;
                    case 5:
                        blink = !blink;
                        if(System.currentTimeMillis() - lastTick > 250L) {
                            if(revealIndex < revealRows.length) {
                                if(revealCounts[revealIndex] < revealRows[revealIndex].length)
                                    revealCounts[revealIndex]++;
                                else
                                    revealIndex++;
                                lastTick = System.currentTimeMillis();
                            } else {
                                introStep++;
                                lastTick = System.currentTimeMillis();
                            }
                        }
                        break;
                    case 6:
                        blink = !blink;
                        // Step 6 holds 3 s, then goes to loading (loadMode 1) or state 3, releases
                        // every intro image and resets the statics so the intro can run again from
                        // step 0.
                        if(System.currentTimeMillis() - lastTick > 3000L) {
                            if(Flow.currentState == 15) {
                                Flow.loadMode = 1;
                                Flow.goTo(22);
                            } else {
                                Flow.goTo(3);
                            }
                            releaseTitle();
                            pendingLoad = true;
                            int n = effectSprites.length;
                            for(int i = 0; i < n; i++)
                                effectSprites[i].release();
                            effectSprites = null;
                            n = sprites.length;
                            for(int i = 0; i < n; i++)
                                sprites[i].release();
                            sprites = null;
                            spriteSheet = null;
                            GameData.resetMovie();
                            introStep = 0;
                            spriteIndex = 0;
                            spriteX = 250;
                            spriteY = -20;
                            spriteStep = 5;
                            lastTick = 0L;
                            GameCanvas.clearKeys();
                        }
                        break;
                    case 99:
                        // Step 99 restarts the intro after 3 s.
                        if(System.currentTimeMillis() - lastTick > 3000L) {
                            introStep = 0;
                            lastTick = System.currentTimeMillis();
                        }
                        break;
                }
                
                // Shake and flash count down here for the intro; the world tick counts its own.
                if(shaking) {
                    shake--;
                    if(shake < 0) {
                        shake = 0;
                        shaking = false;
                    }
                }
                
                if(fading) {
                    fadeFrames--;
                    if(fadeFrames < 0) {
                        fadeFrames = 0;
                        fading = false;
                    }
                }
                return;
                
            case 20:
                // Off-screen target arrow: each tick rechecks whether the target is now in view;
                // if not, an arrow is pinned on the view edge facing it. A target within the
                // view's x span goes on the top or bottom edge at its screen x; one within the y
                // span goes on the left or right edge at its screen y.
                if(GameData.arrows != null && touchState > 0) {
                    if(map.contains(touchX, touchY))
                        touchState = 2;
                    else {
                        touchState = 1;
                        int dx = touchX - player.posX;
                        int dy = touchY - player.posY;
                        int absDx = Math.abs(dx);
                        int absDy = Math.abs(dy);
                        
                        if(touchX >= map.originX && touchX <= map.originX + 320) {
                            cursorX = touchX - map.originX;
                            if(dy < 0) {
                                cursorY = 0;
                                touchSide = 0;
                            } else {
                                cursorY = 240;
                                touchSide = 1;
                            }
                        }
                        
                        if(touchY >= map.originY && touchY <= map.originY + 240) {
                            cursorY = touchY - map.originY;
                            if(dx < 0) {
                                cursorX = 0;
                                touchSide = 2;
                            } else {
                                cursorX = 320;
                                touchSide = 3;
                            }
                        }
                        
                        // A diagonal target goes to a corner, on the edge whose axis has the
                        // larger distance from the player: 100 px left and 300 px above picks the
                        // top edge at (10, 0).
                        if(touchX < map.originX && touchY < map.originY) {
                            if(absDy > absDx) {
                                cursorX = 10;
                                cursorY = 0;
                                touchSide = 0;
                            } else {
                                cursorX = 0;
                                cursorY = 10;
                                touchSide = 2;
                            }
                        }
                        
                        if(touchX < map.originX && touchY > map.originY + 240) {
                            if(absDy > absDx) {
                                cursorX = 10;
                                cursorY = 240;
                                touchSide = 1;
                            } else {
                                cursorX = 0;
                                cursorY = 230;
                                touchSide = 2;
                            }
                        }
                        
                        if(touchX > map.originX + 320 && touchY < map.originY) {
                            if(absDy > absDx) {
                                cursorX = 310;
                                cursorY = 0;
                                touchSide = 0;
                            } else {
                                cursorX = 320;
                                cursorY = 10;
                                touchSide = 3;
                            }
                        }
                        
                        if(touchX > map.originX + 320 && touchY > map.originY + 240) {
                            if(absDy > absDx) {
                                cursorX = 310;
                                cursorY = 240;
                                touchSide = 1;
                            } else {
                                cursorX = 320;
                                cursorY = 230;
                                touchSide = 3;
                            }
                        }
                        
                        // Arrows are pushed clear of visible HUD panels: a target above the player
                        // moves the arrow down by panel 2's height, one below moves it up by panel
                        // 3's (extended mode) or panel 29's.
                        if(dy < 0) {
                            int heightAdj = 0;
                            if(GameData.extendedMode) {
                                Panel panel = GameData.getPanel(2);
                                if(panel != null && !panel.hidden)
                                    heightAdj = panel.height;
                            }
                            cursorY += heightAdj;
                        } else {
                            int heightAdj = 0;
                            if(GameData.extendedMode) {
                                Panel panel = GameData.getPanel(3);
                                if(panel != null && !panel.hidden)
                                    heightAdj = panel.height;
                            } else {
                                Panel panel = GameData.getPanel(29);
                                if(panel != null && !panel.hidden)
                                    heightAdj = panel.height;
                            }
                            cursorY -= heightAdj;
                        }
                        GameData.arrows[touchSide].play(-1);
                    }
                }
                
                if(background != null) {
                    // One second after backgroundTime the banner steps every fourth tick:
                    // tickCounter runs from fontHeight down to 0, then back up, then fadeOutTicks
                    // counts down by 2 and the banner is cleared. With fontHeight 16 each leg
                    // takes 17 steps, 68 ticks.
                    long elapsed = (System.currentTimeMillis() - backgroundTime) / 1000L;
                    if(elapsed >= 1L) {
                        if(fadeInDone && fadeOutDone) {
                            if(fadeOutTicks > 0) {
                                fadeOutTicks -= 2;
                            } else {
                                backgroundTime = 0L;
                                background = null;
                                tickCounter = FontMetrics.fontHeight;
                                fadeInDone = false;
                                fadeOutDone = false;
                                animTick = 0;
                                fadeOutTicks = 0;
                                bannerActive = false;
                            }
                        } else {
                            if(animTick < 3) {
                                animTick++;
                            } else {
                                animTick = 0;
                                if(!fadeInDone) {
                                    if(tickCounter > 0)
                                        tickCounter--;
                                    else
                                        fadeInDone = true;
                                } else if(!fadeOutDone) {
                                    if(tickCounter < FontMetrics.fontHeight)
                                        tickCounter++;
                                    else
                                        fadeOutDone = true;
                                }
                            }
                        }
                    }
                }
                
                if(systemPanel != null) {
                    // The system panel gives keys to its Flow sub-panels first; a chosen overwrite
                    // slot asks for confirmation as menuState 3.
                    int key = GameCanvas.getKey();
                    if(Flow.overwritePanel != null) {
                        if(Flow.handleOverwriteKey(key)) {
                            menuState = 3;
                            openPopup("是否覆盖当前进度", 4, 2, null);
                        }
                    } else if(Flow.listPanel != null) {
                        Flow.handleListKey(key);
                    } else if(Flow.choicePanel != null) {
                        Flow.handleChoiceKey(key);
                    } else {
                        // Entries 0 to 6 sit in scrollOffset: 0 sets helpOpen, 1 closes, 2 and 3
                        // open the slot panel with overwrite on or off, 4 opens the choice panel
                        // with GameCanvas.sound saved, 5 opens the load list, and 6 sets
                        // showSaveWarning.
                        switch(key) {
                            // Keys 0 and 1 stop at the ends of the seven entries instead of
                            // wrapping.
                            case 0:
                                if(scrollOffset > 0)
                                    scrollOffset--;
                                break;
                            case 1:
                                if(scrollOffset < 6)
                                    scrollOffset++;
                                break;
                            case 4:
                            case 30:
                                switch(scrollOffset) {
                                    case 0:
                                        Flow.helpOpen = true;
                                        break;
                                    case 1:
                                        scrollOffset = 0;
                                        systemPanel = null;
                                        break;
                                    case 2:
                                        Flow.overwrite = true;
                                        Flow.slot = 1;
                                        GameData.prepareOverwrite();
                                        Flow.overwritePanel = GameData.getPanel(21);
                                        break;
                                    case 3:
                                        Flow.overwrite = false;
                                        Flow.slot = 1;
                                        GameData.prepareOverwrite();
                                        Flow.overwritePanel = GameData.getPanel(21);
                                        break;
                                    case 4:
                                        Flow.soundSetting = GameCanvas.sound;
                                        Flow.choicePanel = GameData.getPanel(22);
                                        break;
                                    case 5:
                                        Flow.listPanel = GameData.getPanel(23);
                                        GameData.prepareLoad();
                                        break;
                                    case 6:
                                        Flow.showSaveWarning = true;
                                        break;
                                }
                                break;
                            case 31:
                                scrollOffset = 0;
                                systemPanel = null;
                                break;
                        }
                    }
                } else if(detailPanel != null) {
                    int key = GameCanvas.getKey();
                    if(popupType > 0) {
                        updatePopup();
                    } else if(selectPanel != null) {
                        handleShopKey(key);
                    } else {
                        // The shop list is rebuilt from GameData every tick; lists 0 and 1 keep
                        // only goods with locked 0.
                        shopItems.removeAllElements();
                        switch(listType) {
                            case 0: {
                                int length = GameData.goodsIds.length;
                                for(int i = 0; i < length; i++) {
                                    Goods goods = GameData.getGoods(GameData.goodsIds[i]);
                                    if(goods.locked == 0 && (goods.kind == 1 || goods.kind == 8))
                                        shopItems.addElement(goods);
                                }
                                break;
                            }
                            case 1: {
                                int length = GameData.goodsIds.length;
                                for(int i = 0; i < length; i++) {
                                    Goods goods = GameData.getGoods(GameData.goodsIds[i]);
                                    if(goods.locked == 0 && goods.kind != 1 && goods.kind != 8)
                                        shopItems.addElement(goods);
                                }
                                break;
                            }
                            case 2: {
                                int length = GameData.skillIds.length;
                                for(int i = 0; i < length; i++) {
                                    Skill skill = GameData.getSkill(GameData.skillIds[i]);
                                    if(skill.kind == 1 || skill.kind == 3)
                                        shopItems.addElement(skill);
                                }
                                break;
                            }
                        }
                        int shopSize = shopItems.size();
                        // The same 7-wide, 21-cell grid as the bag, but moving down past the end
                        // wraps to the first cell. With 16 items rowEnd is 14, so 15 wraps to 0,
                        // 10 would reach 17 and also wraps, and 3 moves to 10.
                        keySwitch:
                        switch(key) {
                            case 0:
                                if(itemIndex >= 7) {
                                    itemIndex -= 7;
                                    if(itemIndex < scrollOffset)
                                        scrollOffset -= 7;
                                }
                                animateCursor();
                                break;
                            case 1:
                                int remainder = shopSize % 7;
                                if(remainder > 0) {
                                    int rowEnd = shopSize / 7 * 7;
                                    if(itemIndex >= rowEnd) {
                                        itemIndex = 0;
                                        scrollOffset = 0;
                                        animateCursor();
                                        break;
                                    }
                                    itemIndex += 7;
                                    if(itemIndex >= shopSize) {
                                        itemIndex = 0;
                                        scrollOffset = 0;
                                        animateCursor();
                                        break;
                                    }
                                    if(itemIndex >= scrollOffset + 21)
                                        scrollOffset += 7;
                                    animateCursor();
                                    break;
                                }
                                if(itemIndex >= shopSize - 7) {
                                    itemIndex = 0;
                                    scrollOffset = 0;
                                    animateCursor();
                                    break;
                                }
                                itemIndex += 7;
                                if(itemIndex >= scrollOffset + 21)
                                    scrollOffset += 7;
                                animateCursor();
                                break;
                            case 3:
                                if(itemIndex < shopSize - 1) {
                                    itemIndex++;
                                    if(itemIndex >= scrollOffset + 21)
                                        scrollOffset += 7;
                                }
                                animateCursor();
                                break;
                            case 2:
                                if(itemIndex > 0) {
                                    itemIndex--;
                                    if(itemIndex < scrollOffset)
                                        scrollOffset -= 7;
                                }
                                animateCursor();
                                break;
                            case 30:
                            case 4:
                                if(itemIndex >= 0 && itemIndex < shopSize) {
                                    switch(listType) {
                                        case 0:
                                        case 1: {
                                            Goods goods = (Goods)shopItems.elementAt(itemIndex);
                                            // Goods are confirmed through a type-4 popup as
                                            // menuState 4 if gold covers one; skill items go to
                                            // the quantity panel 15 unless their stat is capped.
                                            if(player.gold >= goods.price) {
                                                menuState = 4;
                                                openPopup("是否购买" + goods.name, 4, 2, null);
                                                selectedItem = goods;
                                            } else {
                                                openPopup("金钱不足", 7, 2, null);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            Skill skill = (Skill)shopItems.elementAt(itemIndex);
                                            // Skill ids 1 to 4 are refused once the matching stat
                                            // has reached 9999. The labelled break leaves the key
                                            // switch without opening the quantity panel or animating
                                            // the cursor.
                                            switch(skill.id) {
                                                case 1: {
                                                    int hpIdx = GameData.indexOf(GameData.attributeIds, (byte)0);
                                                    if(player.stats.attributes[hpIdx] >= 9999) {
                                                        Flow.screen.openPopup("此属性已达上限", 2, 2, null);
                                                        break keySwitch;
                                                    }
                                                    break;
                                                }
                                                case 2: {
                                                    int stIdx = GameData.indexOf(GameData.attributeIds, (byte)1);
                                                    if(player.stats.attributes[stIdx] >= 9999) {
                                                        Flow.screen.openPopup("此属性已达上限", 2, 2, null);
                                                        break keySwitch;
                                                    }
                                                    break;
                                                }
                                                case 3: {
                                                    int atkIdx = GameData.indexOf(GameData.attributeIds, (byte)6);
                                                    if(player.stats.ratings[atkIdx] >= 9999) {
                                                        Flow.screen.openPopup("此属性已达上限", 2, 2, null);
                                                        break keySwitch;
                                                    }
                                                    break;
                                                }
                                                case 4: {
                                                    int defIdx = GameData.indexOf(GameData.attributeIds, (byte)4);
                                                    if(player.stats.ratings[defIdx] >= 9999) {
                                                        Flow.screen.openPopup("此属性已达上限", 2, 2, null);
                                                        break keySwitch;
                                                    }
                                                    break;
                                                }
                                            }
                                            if(player.gold >= skill.price) {
                                                selectPanel = GameData.getPanel(15);
                                                quantity = 1;
                                                totalPrice = 1 * skill.price;
                                                selectedItem = skill;
                                            } else {
                                                openPopup("金钱不足", 7, 2, null);
                                            }
                                            break;
                                        }
                                    }
                                }
                                animateCursor();
                                break;
                            case 31:
                                // Key 31 closes the shop and empties its list.
                                detailPanel = null;
                                itemIndex = 0;
                                scrollOffset = 0;
                                shopItems.removeAllElements();
                                animateCursor();
                                break;
                            default:
                                animateCursor();
                                break;
                        }
                    }
                } else if(confirmPanel != null) {
                    handleBuy();
                } else if(selectPanel != null) {
                    handleShopKey(GameCanvas.getKey());
                } else {
                    // World tick: sprites update in draw order. The size is rechecked because
                    // updates can shrink the list; a sprite that changes the state ends the tick
                    // at once, and interrupted stops the loop early.
                    int size = sortedObjects.size();
                    for(int i = 0; i < size; i++) {
                        if(sortedObjects.size() <= i) break;
                        Sprite sprite = (Sprite)sortedObjects.elementAt(i);
                        sprite.update();
                        if(Flow.currentState != 20) return;
                        if(interrupted) {
                            interrupted = false;
                            break;
                        }
                    }
                    
                    // Overlays with a nonzero layer are updated here as well.
                    int overlaySize = overlays.size();
                    for(int i = 0; i < overlaySize; i++) {
                        Effect effect = (Effect)overlays.elementAt(i);
                        if(effect.layer != 0)
                            effect.update();
                    }
                    
                    if(shaking) {
                        shake--;
                        if(shake < 0) {
                            shake = 0;
                            shaking = false;
                        }
                    }
                    
                    if(fading) {
                        fadeFrames--;
                        if(fadeFrames < 0) {
                            fadeFrames = 0;
                            fading = false;
                        }
                    }
                    
                    // The pan moves first, then the draw list is re-sorted if anything marked it
                    // dirty.
                    if(moving)
                        moveCursorToTarget();
                    flushRenderables();
                    
                    // The dialog shows two lines at a time. For 5 lines: index 0 advances to 1 by
                    // itself; key 4 moves to 2 and scrolls to 2; 3 follows by itself; key 4 moves
                    // to 4; on the last line key 4 closes the bubble and resumes the script. Key 4
                    // during an automatic step jumps to the second line of the page.
                    if(hasDialog) {
                        int pressed = 0;
                        if(dialogAnimating)
                            dialogAnimating = false;
                        else {
                            pressed = GameCanvas.pollKey(false);
                            if(dialogIndex < dialogLines.length - 1) {
                                if(dialogIndex - scrollOffset <= 0) {
                                    dialogIndex++;
                                    switch(pressed) {
                                        case 4:
                                            dialogIndex = scrollOffset + 2 - 1;
                                            if(dialogIndex > dialogLines.length - 1)
                                                dialogIndex = dialogLines.length - 1;
                                            break;
                                    }
                                } else {
                                    switch(pressed) {
                                        case 4:
                                            dialogIndex++;
                                            scrollOffset += 2;
                                            break;
                                    }
                                }
                            } else {
                                switch(pressed) {
                                    case 4:
                                        callback.busy = false;
                                        hasDialog = false;
                                        dialogSpeaker = null;
                                        dialogLines = null;
                                        dialogIndex = 0;
                                        scrollOffset = 0;
                                        hasDialog = false;
                                        break;
                                }
                            }
                        }
                    } else {
                        // A queued fight waits for input. endTransition disables input, so this
                        // branch does not repeat while the close runs, and the close then calls
                        // beginFight.
                        if(pendingFight > 0 && GameCanvas.enabled) {
                            if(callback == null)
                                endTransition(0, null, 0);
                            else {
                                beginFight(pendingFight);
                                pendingFight = 0;
                            }
                        }
                        
                        // The menu and system keys need counters[4] at 20 or more, input and keys
                        // enabled and no letterbox; below 20 a not-activated message is queued
                        // instead.
                        if(GameCanvas.isPressed(262144) && GameCanvas.keyEnabled && 
                           GameCanvas.enabled && GameCanvas.frames == 0) {
                            if(counters[4] >= 20) {
                                selectedTab = 0;
                                menuCursor = null;
                                Flow.goTo(23);
                            } else {
                                messages.addElement("尚未激活");
                            }
                        }
                        
                        if(GameCanvas.isPressed(524288) && popupType == 0 && 
                           GameCanvas.frames == 0 && GameCanvas.enabled && !ending && GameCanvas.keyEnabled) {
                            if(counters[4] >= 20) {
                                scrollOffset = 0;
                                systemPanel = GameData.getPanel(32);
                            } else {
                                messages.addElement("尚未激活");
                            }
                        }
                        
                        // Transitions advance only while input is disabled.
                        if(!GameCanvas.enabled)
                            updateTransition();
                    }
                }
                
                // Overlay scripts and cooldowns advance only while still in the world.
                if(Flow.currentState == 20) {
                    updateOverlay();
                    tickSkills();
                }
                return;
                
            case 21:
                if(GameCanvas.isPressed(524288))
                    Flow.goTo(20);
                return;
                
            case 22:
                // The first loading tick only turns the tips on so paint can show them; the next
                // runs the load Task on this thread, then the cycle resets.
                if(!pendingLoad) {
                    Task task = new Task();
                    task.run();
                    pendingLoad = true;
                } else {
                    pendingLoad = false;
                    Flow.tipsOn = 1;
                    Flow.tipsReady = 1;
                }
                return;
                
            case 23:
                update();
                updateOverlay();
                tickSkills();
                return;
                
            case 31:
                // Game over waits for any held key, then goes to state 3.
                if(GameCanvas.isHeld())
                    Flow.goTo(3);
                return;
                
            case 36: {
                if(particles != null) {
                    for(int i = 0; i < particles.length; i++)
                        particles[i].update();
                }
                
                int len = titleLines.length;
                // Each title line fades in by 10 to 255 and out by 25 to 0 before the next one:
                // from 0 that is 26 ticks up, one to mark it lit, and 11 down. The last line stays
                // lit and moves the ending to phase 2.
                if(titleIndex < len && endingPhase == 1) {
                    if(!fadeIn) {
                        if(fadeLevel < 255) {
                            if(fadeLevel + 10 > 255)
                                fadeLevel = 255;
                            else
                                fadeLevel += 10;
                        } else {
                            fadeIn = true;
                        }
                    } else if(titleIndex == len - 1) {
                        endingPhase = 2;
                    } else if(fadeLevel > 0) {
                        if(fadeLevel - 25 < 0)
                            fadeLevel = 0;
                        else
                            fadeLevel -= 25;
                    } else if(titleIndex < len - 1) {
                        titleIndex++;
                        fadeIn = false;
                    }
                }
                
                // Phase 0 only marks the start, so line fading begins on the next tick.
                if(endingPhase == 0)
                    endingPhase = 1;
                
                if(endingPhase == 2) {
                    // Any of three key masks returns to the world, frees the movie and particles
                    // and resumes the script.
                    if(GameCanvas.isPressed(32768) || GameCanvas.isPressed(64) || GameCanvas.isPressed(524288)) {
                        Flow.goTo(20);
                        movieImage = null;
                        endingPhase = 0;
                        titleIndex = 0;
                        fadeLevel = 0;
                        if(particles != null) {
                            for(int i = 0; i < particles.length; i++) {
                                Particle particle = particles[i];
                                particle.image.release();
                                particle.image = null;
                            }
                        }
                        particles = null;
                        callback.busy = false;
                    }
                }
                return;
            }
        }
    }

    private static void tickSkills() {
        // Counts down by one per tick: player cooldowns that have a maximum, the cooldown of each
        // skill item stack in the bag, and for each Mob its first kind-12 cooldown still running.
        if(player == null) return;
        
        if(player.stats.cooldowns != null) {
            for(int i = 0; i < player.stats.cooldowns.length; i++) {
                if(player.stats.cooldowns[i] != null && 
                   player.stats.cooldowns[i].cooldownMax > 0 && 
                   player.stats.cooldowns[i].cooldown > 0)
                    player.stats.cooldowns[i].cooldown--;
            }
        }
        
        int size = player.bag.size();
        for(int i = 0; i < size; i++) {
            if(((short[])player.bag.elementAt(i))[0] == 2) {
                Skill skill = GameData.getSkill(((short[])player.bag.elementAt(i))[1]);
                if(skill != null && skill.cooldown > 0)
                    skill.cooldown--;
            }
        }
        
        for(int i = 0; i < monsters.size(); i++) {
            Entity entity = (Entity)monsters.elementAt(i);
            if(entity instanceof Mob) {
                Mob mob = (Mob)entity;
                for(int j = 0; j < mob.stats.cooldowns.length; j++) {
                    // Only the first running kind-12 entry per Mob is decremented; the break ends
                    // the scan.
                    if(mob.stats.cooldowns[j].kind == 12 && mob.stats.cooldowns[j].cooldown > 0) {
                        mob.stats.cooldowns[j].cooldown--;
                        break;
                    }
                }
            }
        }
    }

    /**
     * 绘制主画面
     */
    public final void paint(Graphics g) {
        // Ending shows only black, the flash, popups, tips, layer-5 effects and the bubble.
        if(ending) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            
            if(fading) {
                if(fadeFrames % 4 == 0)
                    g.setColor(0);
                else
                    g.setColor(0xffffff);
                g.fillRect(0, 0, 320, 240);
            }
            
            if(popupType > 0)
                drawPopup(g);
            drawTip(g);
            drawEffects(g, 5);
            
            if(hasDialog)
                drawTipBubble(g);
            return;
        }
        
        switch(Flow.currentState) {
            // The intro draws into the back buffer, shaken by translating it, and blits it at x 40
            // with anchor 20 (TOP | LEFT). With the clip at 0..280, screen columns 40 to 279 show
            // buffer columns 0 to 239.
            case 15:
                g.setFont(FontMetrics.font);
                g.setClip(0, 0, 280, 240);
                Graphics bg = backBuffer;
                
                if(shaking)
                    bg.translate(0, FontMetrics.offsets[shake % 4]);
                
                if(fading) {
                    if(fadeFrames % 4 == 0)
                        bg.setColor(0);
                    else
                        bg.setColor(0xffffff);
                    bg.fillRect(0, 0, 320, 240);
                } else {
                    if(GameData.skyImage != null && GameData.backgroundImage != null) {
                        bg.drawImage(GameData.skyImage, 0, scrollY, 0);
                        if(sprites != null && sprites.length > 0) {
                            for(int i = 0; i < spritePositions.length; i++)
                                sprites[spriteIds[i]].draw(bg, spritePositions[i][0], spritePositions[i][1] + scrollY);
                        }
                        if(effectSprites != null && effectSprites[spriteIndex] != null)
                            effectSprites[spriteIndex].draw(bg, spriteX + 30, spriteY + 20);
                        if(GameData.cloudImage != null && introStep > 4 && blink)
                            GraphicsUtil.drawRegion(bg, GameData.cloudImage, 153, 118, 0, 0, 
                                GameData.cloudImage.getWidth(), GameData.cloudImage.getHeight(), 0);
                        // The background image is drawn four times, twice side by side at the top
                        // and twice at bgOffsetY - 20, each with a different last argument; the
                        // area below the lower pair is filled black.
                        GraphicsUtil.drawRegion(bg, GameData.backgroundImage, 0, 0, 0, 0, 
                            GameData.backgroundImage.getWidth(), GameData.backgroundImage.getHeight(), 2);
                        GraphicsUtil.drawRegion(bg, GameData.backgroundImage, GameData.backgroundImage.getWidth(), 0, 0, 0, 
                            GameData.backgroundImage.getWidth(), GameData.backgroundImage.getHeight(), 0);
                        GraphicsUtil.drawRegion(bg, GameData.backgroundImage, 0, bgOffsetY - 20, 0, 0, 
                            GameData.backgroundImage.getWidth(), GameData.backgroundImage.getHeight(), 3);
                        GraphicsUtil.drawRegion(bg, GameData.backgroundImage, GameData.backgroundImage.getWidth(), bgOffsetY - 20, 0, 0, 
                            GameData.backgroundImage.getWidth(), GameData.backgroundImage.getHeight(), 1);
                        bg.setColor(0);
                        bg.fillRect(0, bgOffsetY + GameData.backgroundImage.getHeight() - 20, 320, 240);
                    }
                }
                
                // Step 99 draws loaded dialog text; every other step draws the revealed cells.
                switch(introStep) {
                    case 99:
                        drawGrid(bg, FontMetrics.glyphWidth, 140, 0, null);
                        break;
                    default:
                        drawGrid(bg, 120, 50, 1, revealRows);
                        break;
                }
                
                if(skippable)
                    GraphicsUtil.drawText(bg, "跳过", 235 - FontMetrics.font.stringWidth("跳过"), 240 - FontMetrics.fontHeight, 0);
                // The shake translation is undone before blitting so the next frame starts from
                // the origin.
                if(shaking)
                    bg.translate(0, -FontMetrics.offsets[shake % 4]);
                g.drawImage(offscreen, 40, 0, 20);
                break;
                
            case 20:
                renderFrame(g);
                // While a transition runs, bars or the grid are drawn over the world; otherwise an
                // open bubble is.
                if(!GameCanvas.enabled) {
                    g.setGrayScale(0);
                    g.setClip(0, 0, 320, 240);
                    switch(GameCanvas.transitionStyle) {
                        case 0:
                        case 100:
                            g.fillRect(0, 0, 320, transitionFrom);
                            g.fillRect(0, 240 - transitionFrom, 320, 240);
                            break;
                        case 1:
                            g.fillRect(0, 0, 320, transitionFrom);
                            g.fillRect(0, 240 - transitionFrom, 320, 240);
                            break;
                        default:
                            g.setColor(0);
                            // Each grid cell is a square of gridProgress px at its 20-px slot plus
                            // gridOffset on both axes.
                            for(int i = 0; i < 17; i++) {
                                for(int j = 0; j < 13; j++)
                                    g.fillRect(
                                        i * 20 + gridOffset[i][j], 
                                        j * 20 + gridOffset[i][j], 
                                        gridProgress[i][j], 
                                        gridProgress[i][j]
                                    );
                            }
                            break;
                    }
                } else if(hasDialog) {
                    drawTipBubble(g);
                }
                
                drawEffects(g, 6);
                break;
                
            case 21:
                renderFrame(g);
                String pauseText = "游戏暂停";
                // Centres the pause text by its character count.
                int xPos = (320 - pauseText.length() * FontMetrics.glyphWidth) >> 1;
                int yPos = (240 - FontMetrics.fontHeight) >> 1;
                g.setColor(0xffffff);
                g.drawString(pauseText, xPos, yPos, 20);
                g.drawString("恢复游戏", 320 - 4 * FontMetrics.glyphWidth, 240 - FontMetrics.fontHeight, 0);
                break;
                
            case 22:
                drawTip(g);
                break;
                
            case 23:
                renderFrame(g);
                // The menu draws the world, then the top panel and the current page, then any Flow
                // panels and selectPanel above them.
                if(menuCursor != null) {
                    if(topPanel != null)
                        topPanel.paint(g);
                    if(menuPanels != null)
                        menuPanels[menuCursor[0]].paint(g);
                }
                if(Flow.overwritePanel != null) Flow.overwritePanel.paint(g);
                if(Flow.listPanel != null) Flow.listPanel.paint(g);
                if(Flow.choicePanel != null) Flow.choicePanel.paint(g);
                if(selectPanel != null) selectPanel.paint(g);
                break;
                
            case 31:
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                g.setColor(0xffffff);
                String endText = "游戏结束";
                g.drawString(endText, (320 - FontMetrics.font.stringWidth(endText)) >> 1, (240 - FontMetrics.fontHeight) >> 1, 0);
                g.setColor(0xffffff);
                String backText = "任意键返回";
                g.drawString(backText, (320 - FontMetrics.font.stringWidth(backText)) >> 1, 240 - FontMetrics.fontHeight, 0);
                break;
                
            case 36:
                g.setClip(0, 0, 320, 240);
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                if(movieImage != null)
                    g.drawImage(movieImage, (320 - movieWidth) >> 1, (240 - movieHeight) >> 1, 0);
                if(particles != null) {
                    for(int i = 0; i < particles.length; i++) {
                        Particle particle = particles[i];
                        if(particle.image != null)
                            particle.image.draw(g, particle.posX, particle.posY);
                    }
                }
                if(endingPhase == 2) {
                    g.setColor(0xffffff);
                    g.drawString("返回", 320 - FontMetrics.font.stringWidth("返回"), 240 - FontMetrics.fontHeight, 0);
                }
                // The current title line is centred 10 px below the movie image.
                drawGrid(g, (320 - FontMetrics.font.stringWidth(titleLines[titleIndex])) >> 1, ((240 - movieHeight) >> 1) + movieHeight + 10, 4, null);
                break;
        }
        
        // Popups draw last, over every state except the ending, which drew its own above.
        if(popupType > 0)
            drawPopup(g);
    }

    /**
     * Draws the world bottom to top: map or flash, map layers, layer-2 effects, sprites in y
     * order, the player's active objects, effect layers 3, 1 and 4, HUD panels, quest progress,
     * banner, money, target arrow and the system and shop panels. The shake translation is undone
     * before the letterbox bars so they stay still, and layer-5 effects go on top.
     */
    public final void renderFrame(Graphics g) {
        if(shaking)
            g.translate(0, FontMetrics.offsets[shake % 4]);
        
        // A flash frame replaces the map and the map layers entirely.
        if(fading) {
            if(fadeFrames % 4 == 0)
                g.setColor(0);
            else
                g.setColor(0xffffff);
            g.fillRect(0, 0, 320, 240);
        } else {
            map.render(g);
            int size = Map.layers.size();
            for(int i = 0; i < size; i++) {
                Sprite sprite = (Sprite)Map.layers.elementAt(i);
                sprite.draw(g);
            }
        }
        
        drawEffects(g, 2);
        
        int size = sortedObjects.size();
        for(int i = 0; i < size; i++) {
            Sprite sprite = (Sprite)sortedObjects.elementAt(i);
            sprite.draw(g);
        }
        
        if(player.activeObjects != null && player.activeObjects.size() > 0) {
            for(int i = 0; i < player.activeObjects.size(); i++) {
                Sprite sprite = (Sprite)player.activeObjects.elementAt(i);
                sprite.draw(g);
            }
        }
        
        drawEffects(g, 3);
        drawEffects(g, 1);
        drawEffects(g, 4);
        
        // HUD panels come from GameData and each is skipped if not created; panel 1 also advances
        // the HUD animation.
        Panel panel = GameData.getPanel(1);
        if(panel != null) {
            panel.paint(g);
            if(GameData.hudAnim != null)
                GameData.hudAnim.play(-1);
        }
        
        panel = GameData.getPanel(5);
        if(panel != null) panel.paint(g);
        
        panel = GameData.getPanel(31);
        if(panel != null) panel.paint(g);
        
        panel = GameData.getPanel(26);
        if(panel != null) panel.paint(g);
        
        if(GameData.extendedMode) {
            panel = GameData.getPanel(2);
            if(panel != null) panel.paint(g);
            panel = GameData.getPanel(3);
            if(panel != null) panel.paint(g);
        } else {
            panel = GameData.getPanel(29);
            if(panel != null) panel.paint(g);
        }
        
        // In extended mode quest rows are listed from y 50, one per line; a kind-2 row is named
        // after its skill item, a kind-3 row after its drop table.
        if(GameData.extendedMode) {
            int pendingSize = pendingItems.size();
            if(pendingSize > 0) {
                for(int i = 0; i < pendingSize; i++) {
                    String label = "";
                    int[] row = (int[])pendingItems.elementAt(i);
                    switch(row[1]) {
                        case 2:
                            int skillLen = GameData.skillIds.length;
                            for(int j = 0; j < skillLen; j++) {
                                if(GameData.skillIds[j] == row[2]) {
                                    label = GameData.getItemName(GameData.skillIds[j]) + "(" + counters2[row[4]] + "/" + row[3] + ")";
                                    break;
                                }
                            }
                            break;
                        case 3:
                            DropTable dt = GameData.getDropTable((short)row[2], false);
                            label = dt.name + "(" + counters2[row[4]] + "/" + row[3] + ")";
                            break;
                    }
                    if(label.length() > 0) {
                        g.setColor(0xffffff);
                        g.drawString(label, 5, 50 + i * FontMetrics.fontHeight, 20);
                    }
                }
            }
        }
        
        if(background != null) {
            // The banner follows the letterbox: its y is the top bar height.
            background.y = GameCanvas.frames;
            background.paint(g);
        }
        
        drawMoney(g);
        
        // The arrow shows only for an off-screen target while no popup is up.
        if(GameData.arrows != null && touchState == 1 && popupType == 0 && 
           touchSide >= 0 && touchSide < 4)
            GameData.arrows[touchSide].draw(g, cursorX, cursorY);
        
        if(systemPanel != null) {
            // Only the topmost of the system panel's Flow sub-panels is drawn, in place of the
            // panel itself.
            if(Flow.overwritePanel != null)
                Flow.overwritePanel.paint(g);
            else if(Flow.listPanel != null)
                Flow.listPanel.paint(g);
            else if(Flow.choicePanel != null)
                Flow.choicePanel.paint(g);
            else
                systemPanel.paint(g);
        }
        
        if(detailPanel != null) detailPanel.paint(g);
        if(confirmPanel != null) confirmPanel.paint(g);
        if(selectPanel != null) selectPanel.paint(g);
        
        if(shaking)
            g.translate(0, -FontMetrics.offsets[shake % 4]);
        
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        // Letterbox bars of GameCanvas.frames px at the top and bottom.
        g.fillRect(0, 0, 320, GameCanvas.frames);
        g.fillRect(0, 240 - GameCanvas.frames, 320, GameCanvas.frames);
        drawEffects(g, 5);
    }

    private void drawMoney(Graphics g) {
        // Draws player.points right-aligned, digit by digit from digitSheet, left of the icon at
        // the screen edge; the sheet holds 11 equal cells with digit d at d times the cell width.
        // Example: 350 points, 10-px cells and a 16-px icon start at 320 - 16 - 30 = 274.
        if(GameData.extendedMode && player.points > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(player.points);
            int len = sb.length();
            Image digits;
            Image icon;
            int y;
            if(flashTimer) {
                digits = GameData.digitSheet;
                icon = GameData.moneyIcon;
                flashTimer = false;
                y = 40;
            } else {
                digits = GameData.digitSheet;
                icon = GameData.moneyIcon;
                y = 46;
            }
            
            int digitW = digits.getWidth() / 11;
            int digitH = digits.getHeight();
            int startX = 320 - icon.getWidth() - len * digitW;
            
            for(int i = 0; i < len; i++)
                GraphicsUtil.drawRegion(
                    g, digits, 
                    startX + i * digitW, y, 
                    (sb.charAt(i) - '0') * digitW, 0, 
                    digitW, digitH, 0
                );
            
            GraphicsUtil.drawRegion(g, icon, 320 - icon.getWidth(), y, 0, 0, icon.getWidth(), icon.getHeight(), 0);
        }
    }

    private static void drawEffects(Graphics g, int layer) {
        // Draws the overlays of one layer in list order.
        int size = overlays.size();
        for(int i = 0; i < size; i++) {
            Effect effect = (Effect)overlays.elementAt(i);
            if(effect.layer == layer)
                effect.draw(g);
        }
    }

    /**
     * 设置目标指示位置
     */
    public final void touch(int spriteId, int x, int y, int mapId) {
        // Sets the target marker. Zero coordinates or map id 0 clear it. On the current map the
        // point is stored and marked 2 if already in view; on another map the marker points at a
        // kind-6 Npc in objects listing spriteId, and the last such Npc wins since the outer loop
        // keeps scanning. With no match the marker is cleared.
        boolean found = false;
        
        if(x == 0 && y == 0 || mapId == 0) {
            touchX = 0;
            touchY = 0;
            touchState = 0;
            return;
        }
        
        touchState = 1;
        if(mapId == map.id) {
            if(map.contains(x, y))
                touchState = 2;
            touchX = x;
            touchY = y;
        } else {
            int size = objects.size();
            int i;
            for(i = 0; i < size; i++) {
                Sprite obj = (Sprite)objects.elementAt(i);
                if(obj instanceof Npc) {
                    Npc npc = (Npc)obj;
                    if(npc.kind == 6 && npc.ids != null) {
                        for(int j = 0; j < npc.ids.length; j++) {
                            if(npc.ids[j] == spriteId) {
                                touchX = obj.posX;
                                touchY = obj.posY;
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }
            if(!found) {
                touchX = 0;
                touchY = 0;
                touchState = 0;
            }
        }
    }

    /**
     * 应用掉落表
     */
    public static void applyDrops(DropTable dt) {
        // Rolls each entry independently: a value from GraphicsUtil.randomInt(1, 100) at or below the
        // chance succeeds. Kind 1 gives gold, kind 2 goods (stock type 1), and kind 3 skill items
        // (stock type 2). Successes are queued in rewards as {kind, id or gold amount, amount}.
        int len = dt.ids.length;
        for(int i = 0; i < len; i++) {
            int chance = GraphicsUtil.randomInt(1, 100);
            // Example: a chance of 30 succeeds on rolls 1 to 30, so 30% of the time; 0 never
            // succeeds and 100 always does.
            if(chance <= dt.chances[i]) {
                switch(dt.kinds[i]) {
                    case 1: {
                        // Gold is credited at once; the reward records the amount in slot 1.
                        player.gold += dt.amounts[i];
                        short[] reward = new short[3];
                        reward[0] = 1;
                        reward[1] = dt.amounts[i];
                        reward[2] = 0;
                        rewards.addElement(reward);
                        lastRewardTime = System.currentTimeMillis();
                        break;
                    }
                        
                    case 2: {
                        boolean ok = true;
                        // The drop fits only if the current bag size plus the slots its stack
                        // needs stays within FontMetrics.bagCapacity.
                        if(player.bag.size() + player.countStock(1, dt.ids[i], dt.amounts[i]) <= FontMetrics.bagCapacity) {
                            ok = true;
                            player.addStock(1, dt.ids[i], dt.amounts[i]);
                        } else {
                            ok = false;
                        }
                        if(ok) {
                            short[] reward = new short[3];
                            reward[0] = 2;
                            reward[1] = dt.ids[i];
                            reward[2] = dt.amounts[i];
                            rewards.addElement(reward);
                            lastRewardTime = System.currentTimeMillis();
                        } else {
                            messages.addElement("背包空间不足");
                        }
                        break;
                    }
                        
                    case 3: {
                        boolean ok = true;
                        int pos = -1;
                        Skill skill = GameData.getSkill(dt.ids[i]);
                        if(player.bag.size() + player.countStock(2, dt.ids[i], dt.amounts[i]) <= FontMetrics.bagCapacity) {
                            ok = true;
                            // Quest items (kind 4) count only while a pendingItems row for them is
                            // short of its target: the row's counters2 slot goes up and the stock
                            // is added, but no reward entry is made. Without such a row nothing is
                            // added and no message appears.
                            if(skill.kind == 4) {
                                int pSize = pendingItems.size();
                                for(int j = 0; j < pSize; j++) {
                                    int[] pending = (int[])pendingItems.elementAt(j);
                                    if(pending[1] == 2 && pending[2] == dt.ids[i]) {
                                        if(counters2[pending[4]] < pending[3])
                                            pos = pending[4];
                                        break;
                                    }
                                }
                                if(pos >= 0) {
                                    counters2[pos]++;
                                    player.addStock(2, dt.ids[i], dt.amounts[i]);
                                }
                            }
                        } else {
                            ok = false;
                        }
                        if(ok) {
                            // Other skill items are added and reported as kind-3 rewards.
                            if(skill.kind != 4) {
                                player.addStock(2, dt.ids[i], dt.amounts[i]);
                                short[] reward = new short[3];
                                reward[0] = 3;
                                reward[1] = dt.ids[i];
                                reward[2] = dt.amounts[i];
                                rewards.addElement(reward);
                                lastRewardTime = System.currentTimeMillis();
                            }
                        } else {
                            messages.addElement("背包空间不足");
                        }
                        break;
                    }
                }
            }
        }
    }
}
