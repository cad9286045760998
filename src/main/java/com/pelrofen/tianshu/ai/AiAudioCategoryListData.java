/*
 * Response model for AI audio summary templates grouped by category. The nesting goes from data to
 * list, an array of categories, each with a count, id, name, icon and a category_list of
 * templates. Each template has an id, title, background colour and image_text with three cover
 * strings. Every level extends BaseJsonObj and is built from a JSONObject.
 */
package com.pelrofen.tianshu.ai;

import com.pelrofen.tianshu.base.ApiContent;
import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class AiAudioCategoryListData extends ApiContent{

    public AiAudioCategoryListData(JSONObject jsonObject) {
        super(jsonObject);
    }

    public AiAudioCategoryData data;

    public static class AiAudioCategoryData extends BaseJsonObj {

        public AiAudioCategoryData(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * Despite its type name, each element is a single category, not a list.
         */
        public AiAudioTemplateList[] list;
    }

    public static class AiAudioTemplateList extends BaseJsonObj {

        public AiAudioTemplateList(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * 分类总数
         */
        public Integer category_total;

        /**
         * 分类id
         */
        public String category_id;

        /**
         * 分类名称
         */
        public String category_name;

        /**
         * 分类icon
         */
        public String category_icon;

        /**
         * The templates that belong to this category.
         */
        public AiAudioTemplateData[] category_list;
    }

    public static class AiAudioTemplateData extends BaseJsonObj {

        public AiAudioTemplateData(JSONObject jsonObject) {
            super(jsonObject);
        }

        /**
         * "模版id"
         */
        public String summary_template_id;

        /**
         * "模版名称"
         */
        public String title;

        /**
         * "模版封面图主题颜色"
         */
        public String background_color;

        public AiAudioTemplateTitleData image_text;
    }

    public static class AiAudioTemplateTitleData extends BaseJsonObj {

        public AiAudioTemplateTitleData(JSONObject jsonObject) {
            super(jsonObject);
        }
        /**
         * "模版封面名称"
         */
        public String text_1;

        /**
         * "模版封面摘要图名称"
         */
        public String text_2;

        /**
         * "模版封面摘要图名称"
         */
        public String text_3;
    }
}
