package com.garralin.screenshot.dto;

import java.awt.AlphaComposite;
import java.awt.image.BufferedImage;

public class TempResult implements Comparable<TempResult> {

    private Integer index;
    private BufferedImage resultImg;
    private AlphaComposite alphaComposite;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public BufferedImage getResultImg() {
        return resultImg;
    }

    public void setResultImg(BufferedImage img) {
        this.resultImg = img;
    }

    public AlphaComposite getAlphaComposite() {
        return alphaComposite;
    }

    public void setAlphaComposite(AlphaComposite alpha) {
        this.alphaComposite = alpha;
    }

    /**
     * Sorts by ascending index, and both indexes must be set because a null one throws on
     * unboxing. Comparing 2 with 5 gives -3, so 2 comes first.
     */
    @Override
    public int compareTo(TempResult o) {
        return this.index - o.getIndex();
    }
}
