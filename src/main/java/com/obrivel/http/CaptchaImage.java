/*
 * Renders a captcha as a JPEG onto a caller-supplied stream. write builds an RGB image and fills
 * it with a random light background. It then draws a random dark polyline and paints each
 * character with its own random scale and dark colour. Size, line point count, text and font size
 * are fixed at construction and read by each drawing step.
 */
package com.obrivel.http;

import com.obrivel.LogHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * 
 * 注释：验证码图像
 *
 */ 
public class CaptchaImage {
    /**
     * Field defaults are replaced by the constructor, which sets every one of them.
     */
    private LogHelper log = LogHelper.getLog(CaptchaImage.class);
    private int imageWidth  = 80;
    private int imageHeight = 30;
    private int pointNum    = 4;
    private String displyCharacter = "";
    private int fontsize = 18;
    
    /**
     * 创建
     * @param randomString 展示文字
     * @param width    宽度
     * @param height   高度
     * @param point    无固定规则的线条
     * @param fontsize 字体大小
     */
    public CaptchaImage(String randomString,int width,int height,int point,int fontsize){
        this.displyCharacter = randomString;
        this.imageWidth      = width;
        this.imageHeight     = height;
        this.pointNum        = point;
        this.fontsize        = fontsize;
        // Field initialisers run before the constructor body, so this font, built from the given
        // size, replaces the default 18-point font declared below.
        charFont             = new Font("Fixedsys", Font.BOLD, fontsize);
    }
    
    // 字体定义,p1:字体,p2:字体类型(Font.PLAIN:普通,Font.BOLD:粗体,Font.ITALIC:斜体),p3:字号
    private Font charFont = new Font("Fixedsys", Font.BOLD, 18);
    
    /**
     * 写出信息
     * @param out
     */
    public void write(OutputStream out) {
        BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
        // 画图
        Graphics g = image.getGraphics();
        
        // 随机背景
        g.setColor(this.getRandColor(200, 250));
        // Each background channel falls in [200, 250), keeping the background light.
        g.fillRect(0, 0, imageWidth, imageHeight);
        // 画波线
        this.drowPolyLine(g);
        // 画字符
        this.drowString(g);
        
        // Graphics are released before encoding; the pixels already live in the image.
        g.dispose();
        
        try {
            // Encoding errors are logged, not thrown, so the caller may receive partial or no
            // output.
            ImageIO.write(image, "jpg", out);
        } catch (Exception e) {
            log.error("", e);
        }
    }
    
    /**
     * 获取指定范围的随机颜色
     * @param fc
     * @param bc
     * @return
     */
    private Color getRandColor(int fc, int bc) { // 取得给定范围随机颜色
        Random random = new Random();
        if (fc > 255)
            fc = 255;
        if (bc > 255)
            bc = 255;
        // Each channel is fc plus a value in [0, bc - fc); for (200, 250) that is 200 to 249.
        int r = fc + random.nextInt(bc - fc);
        int g = fc + random.nextInt(bc - fc);
        int b = fc + random.nextInt(bc - fc);
        return new Color(r, g, b);
    }
    
    /**
     * 画无固定规则的线条
     * @param g
     */
    private void drowPolyLine(Graphics g){
        // Zero or negative point counts draw no line at all.
        if(this.pointNum<1){
            return;
        }
        Random random = new Random();
        
        // 设置无法确定的几个点
        int[] xPoints = new int[this.pointNum];
        int[] yPoints = new int[this.pointNum];
        for (int j = 0; j < this.pointNum; j++) {
            // Points stay inside the image: x in [0, width-2], y in [0, height-2].
            xPoints[j] = random.nextInt(imageWidth - 1);
            yPoints[j] = random.nextInt(imageHeight - 1);
        }

        // 设置宽度
        Graphics2D g2d = (Graphics2D) g;
        BasicStroke bs = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
        g2d.setStroke(bs);
        // 画线
        g.setColor(Color.DARK_GRAY);
        // Points are joined in array order, so the line zigzags between random spots.
        g.drawPolyline(xPoints, yPoints, this.pointNum);
    }
    
    /**
     * 验证码图片内容(缩放/赋色)
     * @param g
     */
    private void drowString(Graphics g){
        Color color         = null; // 字符颜色
        float scaleSize     = 0;    // 缩放比例 <1 缩小
        AffineTransform trans = null; // 负责缩放
        Graphics2D g2d      = (Graphics2D) g;
        g.setFont(charFont);

        Random random = new Random();
        for (int i = 0; i < this.displyCharacter.length(); i++) {
            trans = new AffineTransform(); // 负责缩放...
            // 设定缩放
            scaleSize = random.nextFloat() + 0.8f; // 取0.8-1.8集合之间的一个小数如 0.8357的结果
            if (scaleSize > 1.1f) {// 大于某个值不缩放
                scaleSize = 1;
            }
            trans.scale(scaleSize, scaleSize);
            // setTransform replaces the previous transform, so scales do not accumulate across
            // characters; the scale also shrinks the draw coordinates.
            g2d.setTransform(trans); // 设置字形转换对象
            // 随机的颜色
            color = new Color(20+random.nextInt(110), 20+random.nextInt(110), 20+random.nextInt(110));
            g.setColor(color); // 设置颜色
            // 画字
            g.drawString(this.displyCharacter.substring(i, i+1), (i*this.fontsize)+5, 15);
        }
    }
}
