/*
 * Maps a product name from the daily sales feed, plus the site it came from, to a gallery image
 * ID, and reads that image's JPEG bytes from the app assets. get() returns one shared instance,
 * and load() must run before any match. load() fills one region table per version with name
 * aliases, spec fingerprints and the image IDs found under gallery/<code>. matchIdInRegion tries
 * the normalized name in the alias table first. Only when that name is absent does it try a
 * fingerprint built from brand plus sorted spec words, and either ID counts only if its image is
 * listed. The brand and flavor tables are static and built once, so fingerprints never depend on
 * loaded data.
 */
package com.lansano.stockmonitor;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 商品图片图库。
 *
 * 每日流水按 site_id 给出站点，按 {@link #SITE_REGION} 落到版本，未标注的站点按日版（jp）。
 * 版本列表来自 assets/regions.json。
 *
 * 每版同构：assets/alias_<版本>.json（映射表）+ assets/fp_<版本>.json（规格/口味指纹）+
 * assets/gallery/<版本>/<ID>.jpg（图库）。匹配顺序：站点映射表 → 规格指纹 → 无图。
 * 地区未知一律按日版处理。所有匹配只产出图库图片 ID，绝不出现商品名。
 */
public final class GoodsGallery {

    /**
     * Volatile so the double-checked creation in get() publishes a fully built object to other
     * threads.
     */
    private static volatile GoodsGallery instance;

    /** 每日流水 site_id → 图库版本地区码。 */
    private static final Map<String, String> SITE_REGION = new HashMap<String, String>();
    static {
        // Only mapped site; any other site id, and null, resolves to "jp" in regionOfSite.
        SITE_REGION.put("huasheng", "my"); // 马来
    }

    /**
     * One gallery version's data; load() fills it, and afterwards matchIdInRegion only reads it.
     */
    private static final class Region {
        final String code;
        final Map<String, String> alias = new HashMap<String, String>(); // 规范化商品名 → ID
        final Map<String, String> fp = new HashMap<String, String>();    // 规格指纹 → ID
        final Set<String> images = new HashSet<String>();                // 含 ID：已有图
        Region(String code) { this.code = code; }
    }

    /** 版本地区 → 数据。 */
    private final Map<String, Region> regions = new HashMap<String, Region>();

    private final Context ctx;

    /**
     * Keeps the application context, not the caller's, so the shared instance holds no reference
     * to a short-lived component.
     */
    private GoodsGallery(Context c) { this.ctx = c.getApplicationContext(); }

    /**
     * The first caller's context is the one kept; later calls return the same instance whatever
     * they pass. This does not call load().
     */
    public static GoodsGallery get(Context c) {
        if (instance == null) {
            synchronized (GoodsGallery.class) {
                if (instance == null) instance = new GoodsGallery(c);
            }
        }
        return instance;
    }

    /** 站点 → 图库版本地区码（未知一律按日版）。 */
    public static String regionOfSite(String siteId) {
        if (siteId == null) return "jp";
        String r = SITE_REGION.get(siteId);
        return r != null ? r : "jp";
    }

    /** 从 assets 装载 regions.json 中列出的各版本。任一步失败即停止装载并记日志。 */
    public void load() {
        // The whole loop shares one try, so a failure in any version stops the loop. Versions
        // already put into regions stay, later ones are absent, and the exception is only logged.
        try {
            JSONObject rcfg = new JSONObject(readAsset("regions.json"));
            // Only the keys of regions.json are read, as version codes; their values are not used.
            Iterator<String> rit = rcfg.keys();
            while (rit.hasNext()) {
                String code = rit.next();
                Region reg = new Region(code);
                // 映射表
                JSONObject alias = new JSONObject(readAsset("alias_" + code + ".json"));
                Iterator<String> it = alias.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    reg.alias.put(k, alias.optString(k));
                }
                // 规格指纹
                JSONObject fp = new JSONObject(readAsset("fp_" + code + ".json"));
                it = fp.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    reg.fp.put(k, fp.optString(k));
                }
                // 图库索引：assets/gallery/<版本>/ 下 .jpg 文件名（去扩展名）即 ID
                String[] files = ctx.getAssets().list("gallery/" + code);
                if (files != null) {
                    for (String f : files) {
                        // Example: "M0123.jpg" gives ID "M0123"; names not ending in lower-case
                        // ".jpg" are skipped.
                        if (f.endsWith(".jpg")) reg.images.add(f.substring(0, f.length() - 4));
                    }
                }
                // A region is added only after its alias file, fingerprint file and folder listing
                // all succeed, so each stored version has all three parts. A second load()
                // replaces entries with the same code.
                regions.put(code, reg);
                RunLog.w("图库", "版本" + code + ": " + reg.alias.size() + "别名/"
                        + reg.fp.size() + "指纹/" + reg.images.size() + "张图");
            }
        } catch (Throwable e) {
            RunLog.w("图库", "加载失败: " + e);
        }
    }

    /**
     * True after at least one version loaded, even if later versions failed.
     */
    public boolean ready() {
        return !regions.isEmpty();
    }

    /** 按站点匹配商品名 → 图库图片 ID（站点映射表 → 规格指纹 → 无图）。 */
    public String matchId(String name, String siteId) {
        return matchIdInRegion(name, regionOfSite(siteId));
    }

    /**
     * "jp" is not in SITE_REGION, so regionOfSite falls back to "jp" and the Japanese version is
     * used.
     */
    public String matchId(String name) { return matchId(name, "jp"); }

    /** 按指定地区版本匹配：① 站点映射表 → ② 规格指纹 → ③ 无图；给出的 ID 须命中图库。 */
    public String matchIdInRegion(String name, String regionCode) {
        // Null or empty names give no image before any lookup; an unloaded region code does the
        // same.
        if (name == null || name.isEmpty()) return null;
        Region reg = regions.get(regionCode);
        if (reg == null) return null;
        try {
            // ① 站点映射表
            String id = reg.alias.get(normalize(name));
            if (id != null && reg.images.contains(id)) return id;
            // ② 映射表无此名时按规格指纹
            if (id == null) {
                String fpk = fingerprint(name);
                if (fpk != null) id = reg.fp.get(fpk);
            }
            if (id != null && reg.images.contains(id)) return id;
            return null; // ③ 无图
        } catch (Throwable e) {
            // Any exception during matching also yields no image.
            return null;
        }
    }

    /** 取某 ID 的图片 JPEG 字节（assets/gallery/<归属地区>/<ID>.jpg），无则 null。 */
    public byte[] imageBytes(String id) {
        if (id == null) return null;
        // 图按 ID 首字母归属地区
        String code = regionOfId(id);
        try {
            InputStream in = ctx.getAssets().open("gallery/" + code + "/" + id + ".jpg");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Throwable e) { return null; }
    }

    /** ID 所归版本地区。 */
    private static String regionOfId(String id) {
        if (id == null || id.isEmpty()) return "jp";
        // Upper-casing makes lower-case prefixes map the same way.
        char c = Character.toUpperCase(id.charAt(0));
        if (c == 'M') return "my";
        if (c == 'I') return "it";
        if (c == 'U') return "us";
        if (c == 'D') return "de";
        if (c == 'H') return "hk";
        return "jp";
    }

    private String readAsset(String name) throws Exception {
        InputStream in = ctx.getAssets().open(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        // Decoded as UTF-8 so Chinese and Japanese keys in the JSON are kept intact.
        return out.toString("UTF-8");
    }

    /** 统一规范化：NFKC、小写、去空白连字符等，使散杂写法落同一键。 */
    private static String normalize(String s) {
        if (s == null) return "";
        // Example: "Golden Virginia" lower-cases to "golden virginia" and loses the space, giving
        // "goldenvirginia". NFKC first folds full-width letters to ASCII. The same form is used
        // for alias lookups and for BRAND and FLAVOR keys, so all of them compare alike.
        return Normalizer.normalize(s, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT).replaceAll("[\\s\\-_/·.&#;]+", "");
    }

    // ===== 规格指纹 =====

    /** 品牌别名 → 规范品牌（最长命中优先）。 */
    private static final Map<String, String> BRAND = new HashMap<String, String>();
    /** 品牌名中已算品牌的词，存为 品牌|词（只在该品牌的规格名抽取时剔除，不当口味/版本）。 */
    private static final Set<String> BRAND_WORDS = new HashSet<String>();
    /** 规格词 → 规范版本（别名归一，如 Turkish/土耳其 → turkish）。 */
    private static final Map<String, String> FLAVOR = new HashMap<String, String>();
    /** 低信息词（不入指纹）。 */
    private static final Set<String> STOP = new HashSet<String>(Arrays.asList(
            "shag","tobacco","rolling","fine","cut","pipe","filter","paper","can",
            "premium","special","the","and","with","additive","non","no",
            "装","克","g","100g","手卷烟丝","手卷","卷烟丝","烟丝","烟斗烟丝","烟斗","烟","卷纸","纸"));

    /** 短语先合一（ginger ale ↔ gingerale 等空格差写法）。 */
    private static final String[][] PHRASES = {
            {"ginger ale","gingerale"},{"green tea","greentea"},{"black tea","blacktea"},
            {"caramel macchiato","caramelmacchiato"},{"apple pie","applepie"},
            {"cherry cola","cherrycola"},{"lemon tea","lemontea"},{"afternoon tea","afternoontea"},
            {"mango lassi","mangolassi"},{"ice vanilla","icevanilla"},{"cafe vanilla","cafevanilla"},
            {"double rich","doublerich"},{"double apple","doubleapple"},{"ice menthol","icementhol"},
            {"virginia gold","virginiagold"},{"berry rose","berryrose"},{"berry mix","berrymix"},
    };

    static {
        // 品牌别名组：[规范品牌, 别名...]
        String[][] brands = {
            {"blackspider","黑蜘蛛","black spider","ブラックスパイダー"},
            {"blackdevil","黑魔鬼","black devil"},
            {"arkroyal","老船长","方舟皇家","皇家方舟","皇家","ark royal","ark","royal","アークローヤル"},
            {"colts","小骏马","柯尔特","科尔茨","colt","コルツ"},
            {"amberleaf","琥珀叶","琥珀","amber leaf","amber","leaf","アンバーリーフ"},
            {"oldholborn","老霍本","老霍尔本","old holborn","holborn","オールドホルボーン"},
            {"camel","骆驼","キャメル"},
            {"che","切格瓦拉","格瓦拉","チェ"},
            {"goldenvirginia","金色弗吉尼亚","金色维吉尼亚","黄金弗吉尼亚","golden virginia","ゴールデンバージニア"},
            {"goldenblend","金色混合","金牌混合","golden blend's","golden blend","ゴールデンブレンド"},
            {"drum","鼓","鼓牌","ドラム"},
            {"macbaren","马坝","mac baren","マクベイン"},
            {"stanley","斯坦利","史丹利","スタンレー"},
            {"amsterdamer","阿姆斯特丹","阿姆斯特","amsterdammer","amsterdam","アムステルダマー"},
            {"flandria","弗兰德里亚","弗兰德里","フランドリア"},
            {"bluenote","蓝调","蓝色音符","blue note","ブルーノート"},
            {"pepe","佩佩","ペペ"},
            {"jbr","ジェイビーアール"},
            {"dora","朵拉","ドーラ"},
            {"bali","巴厘","巴厘岛","bali shag","バリ"},
            {"harvest","丰收","ハーベスト"},
            {"choice","乔伊斯","チョイス"},
            {"redfield","红场","红田","red field","レッドフィールド"},
            {"pueblo","普韦布洛","プエブロ"},
            {"threedogs","三只狗","三犬","three dogs","スリードッグス"},
            {"perfectblend","完美混合","perfect blend","パーフェクトブレンド"},
            {"manitou","曼尼通","曼尼托","マニトゥ"},
            {"acrema","阿克雷玛","アクリーマ"},
            {"sol","索尔","ソル"},
            {"captainblack","黑船长","captain black","ブラックキャプテン"},
            {"wildbison","野牛","wild bison","ワイルドバイソン"},
            {"spade","黑桃","スペード"},
            {"zigzag","zig-zag","ジグザグ"},
            {"goldenkagayaki","金辉","golden kagayaki","gooruden kagayaki","ゴールデンカガヤキ"},
            {"cappuccino","卡布奇诺","カプチーノ"},
            {"redbull","红牛","red bull","レッドブル"},
            {"rw","r&w"},
            {"tp77","tp-77"},
            {"hitabaco","hi-tabaco","hi tobacco"},
            {"lumberjack","伐木工","lumber jack"},
            {"vivo","维沃"},
            {"vincentmanil","文森特·马尼尔","文森特马尼尔","vincent manil"},
            {"biibo","ビーボ"},
            {"brazilspirit","巴西精神","brazil spirit"},
            {"royal","小皇家","ロイヤル"},
            {"peterson","彼得森"},
            {"laorentou","老人头"},
            {"selection","好味","taste","テイスト"},
        };
        // For example, "royal" is first put for arkroyal and then overwritten by the later royal
        // group, so a bare "royal" resolves to royal.
        for (String[] g : brands) {
            String canon = g[0];
            for (int i = 0; i < g.length; i++) {
                // Index 0, the value, is a key too, so a plain Latin "camel" finds its brand.
                // Later groups overwrite earlier ones that share a key.
                BRAND.put(normalize(g[i]), canon);
                // These are taken from the raw alias split on non-alphanumerics, with words of two
                // letters or more, and count only for this brand. "blue note" puts "blue" here, so
                // a Latin "blue" is dropped from Blue Note names, while Chinese 蓝 still adds blue.
                for (String w : g[i].toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
                    // Example: "amber leaf" adds "amberleaf|amber" and "amberleaf|leaf", while
                    // Chinese or katakana aliases split into no Latin words and add nothing.
                    if (w.length() >= 2) BRAND_WORDS.add(canon + "|" + w);
                }
            }
        }
        // 口味别名组：[规范, 别名...]（规范化后入表）
        String[][] flavors = {
            {"original","原味","original","plain","none"},
            {"natural","天然","natural","100%natural","100%天然","无添加","ナチュラル"},
            {"honest","honest","本真"},
            {"menthol","薄荷","冰薄荷","冰爽薄荷","薄荷醇","menthol","mint","クール","メンソール"},
            {"cherry","樱桃","车厘子","cherry","チェリー"},
            {"apple","苹果","apple","アップル"},
            {"vanilla","香草","vanilla","バニラ"},
            {"chocolate","巧克力","chocolate","choco","ショコラ"},
            {"caramelmacchiato","焦糖玛奇朵","caramel macchiato","キャラメルマキアート"},
            {"coffee","咖啡","coffee","cafe","コーヒー"},
            {"tea","茶","tea","红茶","ティー"},
            {"gingerale","姜汁汽水","ginger ale","ジンジャーエール"},
            {"mojito","莫吉托","mojito","モヒート"},
            {"yuzu","柚子","yuzu","ユズ"},
            {"tropical","热带水果","热带","tropical","トロピカル"},
            {"peach","桃子","peach","ピーチ"},
            {"grape","葡萄","grape","ブドウ"},
            {"strawberry","草莓","strawberry","ストロベリー"},
            {"coconut","椰子","椰奶","coconut","ココナッツ"},
            {"mango","芒果","mango","マンゴー"},
            {"lemon","柠檬","lemon","レモン"},
            {"muscat","麝香葡萄","muscat","マスカット"},
            {"berry","莓果","浆果","berry","ベリー"},
            {"caramel","焦糖","caramel","キャラメル"},
            {"cream","奶油","cream","クリーム"},
            {"virginia","弗吉尼亚","维吉尼亚","virginia","バージニア"},
            {"latakia","拉塔基亚","latakia","ラタキア"},
            {"turkish","土耳其","turkish","トルコ"},
            {"blend","混合","blend","ブレンド"},
            {"aromatic","芳香","aromatic","アロマティック"},
            {"ice","冰","ice","アイス"},
            {"blue","蓝标","蓝色","蓝","blue","ブルー"},
            {"yellow","黄标","黄色","黄","yellow","イエロー"},
            {"gold","金标","黄金","金色","gold","ゴールド"},
            {"red","红","红色","red","レッド"},
            {"green","绿","绿色","绿切","green","グリーン"},
            {"light","柔和","淡味","清淡","light","soft","マイルド"},
            {"nut","坚果","nuts","nut","ナッツ"},
            {"silver","银色","银切","银","silver","シルバー"},
            {"grey","灰色","灰","grey","gray","グレー"},
            {"black","黑色","黑切","黑","black","ブラック"},
            {"white","白色","白","white","ホワイト"},
            {"brown","棕色","棕","褐色","brown","ブラウン"},
            {"purple","紫色","紫","purple","パープル"},
            {"orange","橙色","橙子","橙","orange","オレンジ"},
            {"pink","粉色","粉红","粉","pink","ピンク"},
            {"blonde","浅色","blonde","blond","ブロンド"},
        };
        for (String[] g : flavors) {
            String canon = g[0];
            // The loop starts at index 1, so a canonical value is a key only if the group repeats
            // it, as "original" does. "caramelmacchiato" is still reached because "caramel
            // macchiato" normalizes to it.
            for (int i = 1; i < g.length; i++) FLAVOR.put(normalize(g[i]), canon);
        }
    }

    /** 抽商品品牌（别名最长命中）。 */
    private static String normBrand(String n) {
        // The longest alias found anywhere inside the normalized name wins; equal lengths keep
        // whichever HashMap iteration meets first. Example: "Ark Royal Menthol" becomes
        // "arkroyalmenthol", which contains "ark", "royal" and "arkroyal", so the eight-letter
        // "arkroyal" wins. Matching is by substring, so a short alias can hit inside a longer
        // word. No hit returns "".
        String low = normalize(n);
        String best = ""; int bl = 0;
        for (Map.Entry<String,String> e : BRAND.entrySet()) {
            String a = e.getKey();
            if (a.length() > bl && low.contains(a)) { best = e.getValue(); bl = a.length(); }
        }
        return best;
    }

    /**
     * 算规格指纹键：品牌 | 排序去重的规格词集（口味/版本规范化后）。
     * 品牌无法识别 → 返 null。
     */
    private static String fingerprint(String n) {
        String brand = normBrand(n);
        // An unrecognized brand means no fingerprint, so matching goes straight to no image.
        if (brand.isEmpty()) return null;
        TreeSet<String> sig = new TreeSet<String>();
        // 拉丁词抽取（NFKC 与 normalize 同序：全角 tin→tin）
        String low = normalize(n);
        String raw = Normalizer.normalize(n, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        // Phrases are joined before word extraction, so "ginger ale" becomes the single word
        // "gingerale", which FLAVOR maps to gingerale, instead of two separate words.
        for (String[] ph : PHRASES) if (raw.contains(ph[0])) raw = raw.replace(ph[0], ph[1]);
        // A word starts with a letter and has at least two characters, so "100g" and a lone "g"
        // never match, and katakana is not picked up here.
        Matcher m = Pattern.compile("[a-z][a-z0-9]+").matcher(raw);
        while (m.find()) {
            String w = m.group();
            if (w.length() < 2 || STOP.contains(w) || BRAND_WORDS.contains(brand + "|" + w)) continue;
            if ("tin".equals(w)) { sig.add("tin"); continue; }
            String canon = FLAVOR.get(w);
            // Unknown words enter the key as they are. Example: "Ark Royal Ice Menthol Tin"
            // becomes "ark royal icementhol tin". Here "ark" and "royal" are dropped as arkroyal
            // brand words, "icementhol" is not a FLAVOR key and stays as is, and "tin" is kept.
            sig.add(canon != null ? canon : w);
        }
        // 罐装/听装 → tin
        if (low.contains("罐") || low.contains("听装")) sig.add("tin");
        // 中文口味词（表里带汉字的条目）
        for (Map.Entry<String,String> e : FLAVOR.entrySet()) {
            String a = e.getKey();
            // Only keys containing a CJK ideograph are checked, as substrings of the normalized
            // name; Latin keys were handled per word above, and katakana keys are never checked.
            // Chinese brand text is not removed, so "金色弗吉尼亚" adds gold and virginia on top of the
            // brand goldenvirginia.
            if (!a.matches(".*[\\u4e00-\\u9fff].*")) continue;
            if (low.contains(a)) sig.add(e.getValue());
        }
        StringBuilder sb = new StringBuilder(brand).append('|');
        boolean first = true;
        // The TreeSet returns words sorted and without duplicates, so word order in the name does
        // not matter. The earlier example gives "arkroyal|icementhol,tin", and an empty set gives
        // just "brand|".
        for (String s : sig) { if (!first) sb.append(','); sb.append(s); first = false; }
        return sb.toString();
    }

}
