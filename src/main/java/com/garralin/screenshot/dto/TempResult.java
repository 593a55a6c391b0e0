/*
 * One rendered layer image with the alpha composite to draw it with and an index that sets its
 * natural order, so sorting a list of them puts lower indices first.
 */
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

    @Override
    public int compareTo(TempResult o) {
        // Both indices must be set, since a null one fails on unboxing.
        return this.index - o.getIndex();
    }
}
