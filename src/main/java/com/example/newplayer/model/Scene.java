package com.example.newplayer.model;

import java.util.List;

/**
 * 场景模型类
 * <p>
 * 表示一个场景，包含场景的基本信息、
 * 视觉属性、时间设置和图层列表。
 * <p>
 * 设计说明：
 * - id: 场景唯一标识（int类型）
 * - name: 场景名称（String类型，显示用）
 * - duration: 显示时长（String类型，需要转换）
 * - orientation: 屏幕方向（String类型）
 * - width/height: 场景分辨率（String类型，需要转换）
 * - background_color: 背景颜色（String类型）
 * - transition_type: 过渡效果类型（String类型）
 * - transition_duration: 过渡时长（String类型，需要转换）
 * - layers: 图层列表
 */
// 这里的 duration、width、height、transition_duration 都是 String，需要转换
public class Scene {
    public int id;                    // 场景唯一标识
    
    // —— String 字段，部分需要转换 ——
    public String name;               // 场景名称，直接使用
    public String duration;           // 显示时长，需要转换为int
    public String orientation;        // 屏幕方向，直接使用
    public String width;              // 场景宽度，需要转换为int
    public String height;             // 场景高度，需要转换为int
    public String background_color;   // 背景颜色，直接使用
    public String transition_type;    // 过渡效果类型，直接使用
    public String transition_duration; // 过渡时长，需要转换为double
    
    public Integer background_image_id; // 背景图片ID
    public List<Layer> layers;        // 图层列表
    
    /**
     * 获取场景显示时长（秒）
     * 将String类型的duration转换为int类型
     * @return 显示时长（秒）
     */
    public int getDurationSeconds() {
        try {
            // A null or untrimmed value such as " 15" makes parseInt throw NumberFormatException,
            // so it falls back to 10. Zero and negative values are returned unchanged.
            return Integer.parseInt(duration);
        } catch (NumberFormatException e) {
            return 10; // 默认10秒
        }
    }

    /**
     * 获取场景设计宽度（像素）
     * 将String类型的width转换为int类型
     * @return 设计宽度（像素）
     */
    public int getDesignWidth() {
        return parsePositive(width, 1920);
    }

    /**
     * 获取场景设计高度（像素）
     * 将String类型的height转换为int类型
     * @return 设计高度（像素）
     */
    public int getDesignHeight() {
        return parsePositive(height, 1080);
    }

    /**
     * 解析正数字符串
     * 安全地将字符串转换为正整数
     * @param v 待解析的字符串
     * @param def 解析失败时的默认值
     * @return 解析后的正整数或默认值
     */
    private static int parsePositive(String v, int def) {
        try {
            int n = Integer.parseInt(v.trim());
            // Zero and negative values fall back to def, so callers always get a size above zero;
            // for example, width "0" gives 1920.
            return n > 0 ? n : def;
        } catch (NullPointerException | NumberFormatException e) {
            return def; // 失败用默认
        }
    }

    /**
     * 获取过渡效果时长（秒）
     * 将String类型的transition_duration转换为double类型
     * @return 过渡效果时长（秒）
     */
    public double getTransitionDuration() {
        try { 
            // Double.parseDouble throws NullPointerException on null, hence the multi-catch.
            // Negative values are returned unchanged.
            return Double.parseDouble(transition_duration);
        } catch (NullPointerException | NumberFormatException e) {
            return 0.5; // 默认0.5秒
        }
    }
}
