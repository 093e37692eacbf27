package com.evlelor.fly.bean;

import java.util.List;

/**
 * The course game's config (noticeNative courseCfg): its pages.
 */
public class VipthinkCourseConfig {
    private List<PagesDTO> pages;

    public List<PagesDTO> getPages() {
        return pages;
    }

    public static class PagesDTO {
        private String name;

        public String getName() {
            return name;
        }
    }
}
