/*
 * Swing panel that shows one image, scaled so the image's longer side fills the panel and centred
 * along the other axis. setImage stores the image and requests layout and repaint, and
 * paintComponent then draws it. If the scaled shorter side is wider or taller than the panel, the
 * offset stays 0 and the excess is clipped.
 */
package ru.gardetra.webscan.scanner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

public class ImageArea extends JPanel 
{
private Image image;

  public ImageArea() 
  {
    setBackground(Color.white);
    setPreferredSize(new Dimension(200,200));
  }

  public void paintComponent(Graphics g) 
  {
    super.paintComponent(g);
    if (image!=null)
    {
    	int imgWidth = image.getWidth(this);
    	int thisWidthFrame = this.getWidth();
    	int imgHeight = image.getHeight(this);
    	int thisHeightFrame = this.getHeight();
    	int x = 0;
    	int y = 0;
    	int w = thisWidthFrame;
    	int h = thisHeightFrame;
    	// Portrait image: the height fills the panel. For example, a 100x200 image in a 300x400
    	// panel gives koef 2, w 200 and x 50.
    	if (imgHeight>imgWidth)
    	{
    		double koef =  (double)thisHeightFrame/(double)imgHeight;
    		w = (int)(koef*imgWidth);
    		if (thisWidthFrame>w)
    			x = (thisWidthFrame-w)/2;
    	}
    	else 
    	{
    		// Square and landscape images take this branch, where the width fills the panel and
    		// the height scales by the same factor.
    		double koef =  (double)thisWidthFrame/(double)imgWidth;
    		h = (int)(koef*imgHeight);
    		if (thisHeightFrame>h)
    			y = (thisHeightFrame-h)/2;
    				
		}
    	
      g.drawImage(image, x, y, w, h, this);
      
    }
  }
  
  public void setImage(Image img)
  {
	  image = img;
	  // Pins the preferred size to the panel's current size, so the layout keeps the panel where
	  // it is.
	  setPreferredSize(new Dimension(getWidth(), getHeight()));
	  revalidate();
	  repaint();
  }

}
