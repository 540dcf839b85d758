package com.example.newplayer.model;

import android.util.Log;

import java.util.Map;

/**
 * 图层模型类
 * <p>
 * 表示场景中的一个图层元素，包含位置、大小、内容等信息。
 * <p>
 * 主要功能：
 * - 提供图层属性的统一访问接口
 * - 处理JSON解析的数据类型转换
 * - 支持多种字段格式的兼容性
 * - 提供默认值处理
 *
 */
public class Layer {
    public int id;                    // 图层唯一标识
    public int scene_id;              // 所属场景ID
    /**
     * Used only when position_x is null or empty; a position_x that fails to parse gives 0, not
     * this value.
     */
    public int x;                     // X坐标位置（数字格式）
    public int y;                     // Y坐标位置（数字格式）
    public String width;              // 图层宽度（字符串格式）
    public String height;             // 图层高度（字符串格式）
    public String z_index;            // 图层层级（字符串格式）
    public String layer_type;         // 图层类型，如image
    public String opacity;            // 不透明度（字符串格式）
    public String rotation;           // 旋转角度（字符串格式）
    public String animation;          // 动画效果
    public String is_visible;         // 是否可见（字符串格式，"1"表示可见）

    // 兼容字段：优先于x/y字段使用
    public String position_x;         // 替代x字段
    /**
     * When non-empty, position_x and position_y override x and y even if they fail to parse.
     */
    public String position_y;         // 替代y字段

    // 图层内容（不同类型图层有不同结构）
    public Object content;
    
    // 文本样式属性（用于文本图层）
    public Integer fontSize;          // 字体大小
    public String fontFamily;         // 字体系列
    public String fontWeight;         // 字体粗细
    public String fontStyle;          // 字体样式
    public String color;              // 文字颜色
    public String backgroundColor;    // 背景颜色
    public String textAlign;          // 文本对齐
    public Float lineHeight;          // 行高
    public Integer letterSpacing;     // 字符间距
    public String textDecoration;    // 文本装饰
    public String textShadow;        // 文本阴影
    public String verticalAlign;     // 垂直对齐
    
    // 图片/视频相关属性
    public String url;               // 素材URL
    public String filename;          // 素材文件名
    /**
     * Read by getFilename only when filename is null.
     */
    public Integer asset_id;         // 素材ID
    
    // 其他属性
    public String reload_interval;   // 重载间隔（秒）

    // 时间戳
    public String created_at;
    public String updated_at;

    /**
     * 获取图层X坐标位置
     *
     * @return X坐标（像素）
     */
    public int getX() {
        // 优先使用position_x字段
        if (position_x != null && !position_x.isEmpty()) {
            try {
                // Surrounding whitespace is trimmed, but "12px" or "1.5" still fails and yields 0
                // rather than falling back to x.
                return Integer.parseInt(position_x.trim());
            } catch (NumberFormatException e) {
                Log.w("Layer", "Failed to parse position_x: '" + position_x + "'");
                return 0;
            }
        }
        // 回退到x字段
        return x;
    }

    /**
     * 获取图层Y坐标位置
     *
     * @return Y坐标（像素）
     */
    public int getY() {
        // 优先使用position_y字段
        if (position_y != null && !position_y.isEmpty()) {
            try {
                // Same rule as getX: unparsable text gives 0, not y.
                return Integer.parseInt(position_y.trim());
            } catch (NumberFormatException e) {
                Log.w("Layer", "Failed to parse position_y: '" + position_y + "'");
                return 0;
            }
        }
        // 回退到y字段
        return y;
    }

    /**
     * 获取图层宽度
     *
     * @return 宽度（像素），默认值为100
     */
    public int getWidth() {
        if (width == null || width.isEmpty()) return 100;
        try {
            // Trimmed before parsing; zero and negative values are returned as they are, and only
            // unparsable text gives 100.
            return Integer.parseInt(width.trim());
        } catch (NumberFormatException e) {
            Log.w("Layer", "Failed to parse width: '" + width + "'");
            return 100;
        }
    }

    /**
     * 获取图层高度
     *
     * @return 高度（像素），默认值为100
     */
    public int getHeight() {
        if (height == null || height.isEmpty()) return 100;
        try {
            return Integer.parseInt(height.trim());
        } catch (NumberFormatException e) {
            Log.w("Layer", "Failed to parse height: '" + height + "'");
            return 100;
        }
    }

    /**
     * 获取图层Z轴层级
     * 
     * 解析失败时返回默认值1。
     * 
     * @return Z轴层级，默认值为1
     */
    public int getZIndex() {
        if (z_index == null || z_index.isEmpty()) return 1;
        try {
            // Unlike width, this value is not trimmed, so " 3" fails and gives 1.
            return Integer.parseInt(z_index);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * 获取图层不透明度
     * 
     * 解析失败时返回默认值1.0（完全不透明）。
     * 
     * @return 不透明度
     */
    public float getOpacity() {
        if (opacity == null || opacity.isEmpty()) return 1.0f;
        try {
            // Not clamped to 0..1, so "1.5" returns 1.5 and "NaN" returns NaN.
            return Float.parseFloat(opacity);
        } catch (NumberFormatException e) {
            return 1.0f;
        }
    }

    /**
     * 获取图层旋转角度
     * 
     * 解析失败时返回默认值0（无旋转）。
     * 
     * @return 旋转角度（度）
     */
    public int getRotation() {
        if (rotation == null || rotation.isEmpty()) return 0;
        try {
            // Whole degrees only, so "45.5" fails and gives 0.
            return Integer.parseInt(rotation);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 检查图层是否可见
     * 
     * 根据is_visible字段判断图层是否应该被渲染。
     * 值为"1"时可见，其他数字为不可见。
     * 字段为空或无法解析时返回true（可见）。
     * 
     * @return 图层是否可见
     */
    public boolean isVisible() {
        if (is_visible == null || is_visible.isEmpty()) return true;
        try {
            int visible = Integer.parseInt(is_visible);
            // Any number other than 1, such as "0" or "2", hides the layer, while non-numeric text
            // like "false" reaches the catch and stays visible.
            return visible == 1;  // 1表示可见
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * 获取图层内容（文本/URL）
     * 
     * 从不同类型的content字段中提取文本内容：
     * - 如果是字符串：检查是否为JSON格式，如果是则提取text字段，否则返回原字符串
     * - 如果是LayerContent对象：返回其text字段
     * - 如果是Map：尝试获取text字段
     * 
     * @return 文本内容或URL，如果无法提取则返回null
     */
    public String getContent() {
        if (content instanceof String) {
            String contentStr = (String) content;
            // 检查是否为JSON格式的字符串
            if (contentStr.startsWith("{") && contentStr.contains("\"text\"")) {
                try {
                    // 提取text字段的值
                    int textIndex = contentStr.indexOf("\"text\":") + 8;
                    // indexOf returns -1 when the exact "text": sequence is absent, which makes
                    // textIndex 7; this check rejects that case.
                    if (textIndex > 7) {
                        int startQuote = contentStr.indexOf("\"", textIndex) + 1;
                        int endQuote = contentStr.indexOf("\"", startQuote);
                        // A missing opening quote makes startQuote -1 + 1 = 0, which is rejected
                        // here; the closing quote must come after it.
                        if (startQuote > 0 && endQuote > startQuote) {
                            return contentStr.substring(startQuote, endQuote);
                        }
                    }
                } catch (Exception e) {
                    // 解析失败，忽略
                }
            }
            // Any string not handled above, including JSON whose text value could not be located,
            // is returned unchanged.
            return contentStr;
        } else if (content instanceof LayerContent) {
            // 如果是LayerContent对象
            LayerContent layerContent = (LayerContent) content;
            return layerContent.text;
        } else if (content instanceof Map) {
            // 回退：尝试作为Map获取text字段
            Map<?, ?> contentMap = (Map<?, ?>) content;
            Object textObj = contentMap.get("text");
            if (textObj != null) {
                // A Map value of any type is turned into text with toString; a missing or null
                // text key falls through to null.
                return textObj.toString();
            }
        }
        return null;
    }

    /**
     * 获取字体大小
     * 
     * 依次从顶级字段、LayerContent对象、JSON字符串中获取。
     * 
     * @return 字体大小，未设置时返回null
     */
    public Integer getFontSize() {
        // 首先尝试从layer的顶级字段获取
        if (fontSize != null) {
            return fontSize;
        }
        // 从LayerContent对象获取
        if (content instanceof LayerContent) {
            LayerContent layerContent = (LayerContent) content;
            // Returns here even when LayerContent.fontSize is null, so that case gives null and
            // the string parsing below is never tried.
            return layerContent.fontSize;
        }
        // 备用方案：尝试从JSON字符串解析
        if (content instanceof String) {
            String contentStr = (String) content;
            if (contentStr.contains("\"fontSize\"")) {
                try {
                    int fontIndex = contentStr.indexOf("\"fontSize\":") + 12;
                    int endComma = contentStr.indexOf(",", fontIndex);
                    if (endComma == -1) endComma = contentStr.indexOf("}", fontIndex);
                    // A missing "fontSize": sequence gives -1 + 12 = 11, rejected by fontIndex >
                    // 11; the value runs to the first comma or, failing that, the closing brace.
                    if (fontIndex > 11 && endComma > fontIndex) {
                        String fontSizeStr = contentStr.substring(fontIndex, endComma).trim();
                        // A JSON null yields null, and a non-integer such as 14.5 throws inside
                        // the try and also yields null.
                        if (!"null".equals(fontSizeStr)) {
                            return Integer.parseInt(fontSizeStr);
                        }
                    }
                } catch (Exception e) {
                    // 解析失败，忽略
                }
            }
        }
        return null; // 返回null表示未设置
    }

    /**
     * 获取字体系列
     * 
     * @return 字体系列名称，未设置时返回null
     */
    public String getFontFamily() {
        // 首先尝试从layer的顶级字段获取
        if (fontFamily != null) {
            return fontFamily;
        }
        // 从LayerContent对象获取
        if (content instanceof LayerContent) {
            LayerContent layerContent = (LayerContent) content;
            return layerContent.fontFamily;
        }
        return null; // 返回null表示未设置
    }

    /**
     * 获取文字颜色
     * 
     * 依次从顶级字段、LayerContent对象、JSON字符串中获取颜色字符串（如"#1a1a1a"）。
     * 
     * @return 颜色字符串，未设置时返回null
     */
    public String getColor() {
        // 首先尝试从layer的顶级字段获取
        if (color != null) {
            return color;
        }
        // 从LayerContent对象获取
        if (content instanceof LayerContent) {
            LayerContent layerContent = (LayerContent) content;
            return layerContent.color;
        }
        // Fallback: try JSON string parsing
        if (content instanceof String) {
            String contentStr = (String) content;
            if (contentStr.contains("\"color\"")) {
                try {
                    int colorIndex = contentStr.indexOf("\"color\":") + 9;
                    // The value is read only when the character at colorIndex is a double quote;
                    // otherwise, or when charAt runs past the end, the method returns null.
                    if (contentStr.charAt(colorIndex) == '"') {
                        int startQuote = colorIndex + 1;
                        int endQuote = contentStr.indexOf("\"", startQuote);
                        if (endQuote > startQuote) {
                            return contentStr.substring(startQuote, endQuote);
                        }
                    }
                } catch (Exception e) {
                    // 解析失败，忽略
                }
            }
        }
        return null; // 返回null表示未设置
    }

    /**
     * 获取背景颜色
     * 
     * @return 背景颜色字符串，未设置时返回null
     */
    public String getBackgroundColor() {
        // 首先尝试从layer的顶级字段获取
        if (backgroundColor != null) {
            return backgroundColor;
        }
        // 从LayerContent对象获取
        if (content instanceof LayerContent) {
            LayerContent layerContent = (LayerContent) content;
            return layerContent.backgroundColor;
        }
        return null; // 返回null表示未设置
    }

    /**
     * 获取字体粗细
     * 
     * 未设置时返回normal（正常）。
     * 
     * @return 字体粗细值
     */
    public String getFontWeight() {
        // First try to get from layer's top-level field
        if (fontWeight != null) {
            return fontWeight;
        }
        // Then try from LayerContent object
        if (content instanceof LayerContent) {
            LayerContent layerContent = (LayerContent) content;
            // Returns the LayerContent value even when it is null, so the "normal" default applies
            // only when content is not a LayerContent. The other style getters below follow the
            // same rule.
            return layerContent.fontWeight;
        }
        return "normal"; // 默认正常字体
    }

    /**
     * 获取字体样式
     * 
     * 未设置时返回normal（正常）。
     * 
     * @return 字体样式值
     */
    public String getFontStyle() {
        // First try to get from layer's top-level field
        if (fontStyle != null) {
            return fontStyle;
        }
        // Then try from LayerContent object
        if (content instanceof LayerContent) {
            LayerContent layerContent = (LayerContent) content;
            return layerContent.fontStyle;
        }
        return "normal"; // 默认正常样式
    }

    /**
     * 获取文本对齐方式
     * 
     * 未设置时返回left（左对齐）。
     * 
     * @return 文本对齐方式
     */
    public String getTextAlign() {
        // First try to get from layer's top-level field
        if (textAlign != null) {
            return textAlign;
        }
        // Then try from LayerContent object
        if (content instanceof LayerContent) {
            LayerContent layerContent = (LayerContent) content;
            return layerContent.textAlign;
        }
        return "left"; // 默认左对齐
    }

    /**
     * 获取行高
     * 
     * 未设置时返回默认值1.2。
     * 
     * @return 行高倍数
     */
    public Float getLineHeight() {
        // First try to get from layer's top-level field
        if (lineHeight != null) {
            return lineHeight;
        }
        // Then try from LayerContent object
        if (content instanceof LayerContent) {
            LayerContent layerContent = (LayerContent) content;
            // A null lineHeight inside LayerContent comes back as null, not 1.2, so callers must
            // handle null.
            return layerContent.lineHeight;
        }
        return 1.2f; // 默认行高
    }

    /**
     * 获取字符间距
     * 
     * 未设置时返回0（无额外间距）。
     * 
     * @return 字符间距值
     */
    public Integer getLetterSpacing() {
        // First try to get from layer's top-level field
        if (letterSpacing != null) {
            return letterSpacing;
        }
        // Then try from LayerContent object
        if (content instanceof LayerContent) {
            LayerContent layerContent = (LayerContent) content;
            return layerContent.letterSpacing;
        }
        return 0; // 默认无字符间距
    }

    /**
     * 获取文本装饰
     * 未设置时返回none
     * 
     * @return 文本装饰类型
     */
    public String getTextDecoration() {
        // First try to get from layer's top-level field
        if (textDecoration != null) {
            return textDecoration;
        }
        // Then try from LayerContent object
        if (content instanceof LayerContent) {
            LayerContent layerContent = (LayerContent) content;
            return layerContent.textDecoration;
        }
        return "none";
    }

    /**
     * 获取文本阴影
     * 未设置时返回none
     * 
     * @return 文本阴影配置
     */
    public String getTextShadow() {
        // First try to get from layer's top-level field
        if (textShadow != null) {
            return textShadow;
        }
        // Then try from LayerContent object
        if (content instanceof LayerContent) {
            LayerContent layerContent = (LayerContent) content;
            return layerContent.textShadow;
        }
        return "none";
    }

    /**
     * 获取垂直对齐方式
     * 未设置时返回top
     * 
     * @return 垂直对齐方式
     */
    public String getVerticalAlign() {
        // First try to get from layer's top-level field
        if (verticalAlign != null) {
            return verticalAlign;
        }
        // Then try from LayerContent object
        if (content instanceof LayerContent) {
            LayerContent layerContent = (LayerContent) content;
            return layerContent.verticalAlign;
        }
        return "top";
    }

    /**
     * 获取重载间隔（秒）
     * 
     * 重载间隔定义了图层内容多久需要重新加载一次，单位为秒。
     * 字段为空或解析失败时返回0（禁用）。
     * 
     * @return 重载间隔（秒），默认值为0
     */
    public int getReloadIntervalSeconds() {
        try {
            // A null reload_interval throws NullPointerException on trim, which the catch turns
            // into 0; negative values are clamped, so "-30" gives 0.
            int seconds = Integer.parseInt(reload_interval.trim());
            return Math.max(seconds, 0); // 确保不为负数
        } catch (NullPointerException | NumberFormatException e) {
            return 0; // 默认为禁用
        }
    }

    /**
     * 获取文件名
     * 
     * 优先使用filename字段，如果不存在则根据asset_id构建文件名。
     * 构建的文件名格式为："asset_{id}.jpg"（图片）或"asset_{id}.mp4"（其他）。
     * 
     * @return 文件名，如果无法构建则返回null
     */
    public String getFilename() {
        // An empty filename is returned as is, not rebuilt from asset_id.
        if (filename != null) return filename;
        if (asset_id != null)
            return "asset_" + asset_id + ("image".equals(layer_type) ? ".jpg" : ".mp4");
        return null;
    }

    /**
     * 图层内容类
     * 
     * 用于存储文本图层的内容信息：text、fontSize、color、backgroundColor等。
     */
    public static class LayerContent {
        /**
         * Mirrors the text style fields of Layer; the Layer getters read these only when the
         * top-level field is null.
         */
        public String text;           // 文本内容
        public Integer fontSize;       // 字体大小
        public String fontFamily;      // 字体系列
        public String fontWeight;      // 字体粗细
        public String fontStyle;       // 字体样式
        public String color;           // 文字颜色
        public String backgroundColor; // 背景颜色
        public String textAlign;       // 文本对齐
        public Float lineHeight;       // 行高
        public Integer letterSpacing;  // 字符间距
        public String textDecoration; // 文本装饰
        public String textShadow;     // 文本阴影
        public String verticalAlign;  // 垂直对齐
    }
}
