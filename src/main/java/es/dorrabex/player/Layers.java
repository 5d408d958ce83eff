/*
 * Stacks its children on top of one another inside the padding and places each one on its own from
 * its LP. Width is MATCH, a fixed value, or the preferred width capped by the inner width, and
 * always capped by maxWidth. Height is MATCH, a fixed value, or LP.heightFor at that width.
 * Measuring and layout share childWidth, so a reported height matches the width the child actually
 * gets. The bg painter draws under the children and fg draws over them.
 */
package es.dorrabex.player;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Pila de capas superpuestas. Cada hijo se coloca según su LP (tamaño,
 * márgenes, gravity, maxWidth, heightForWidth).
 */
class Layers extends JPanel implements LP.HeightForWidth{
	int padL,padT,padR,padB;
	LP.Painter bg,fg;
	float clipRadiusDp;
	Layers(){super(null);setOpaque(false);setLayout(new Layout());}
	Layers pad(float l,float t,float r,float b){padL=Ui.dp(l);padT=Ui.dp(t);padR=Ui.dp(r);padB=Ui.dp(b);revalidate();return this;}
	Layers bg(LP.Painter p){bg=p;repaint();return this;}
	Layers fg(LP.Painter p){fg=p;repaint();return this;}
	<T extends Component>T add(T c,LP lp){LP.set(c,lp);super.add(c,0);return c;}   // nuevo hijo = capa superior
	<T extends Component>T addBottom(T c,LP lp){LP.set(c,lp);super.add(c);return c;} // al fondo, bajo los demás hijos
	static LP fill(){return new LP(-1,-1);}
	/**
	 * Returning false makes Swing repaint overlapping siblings, because children stack and can
	 * cover one another.
	 */
	public boolean isOptimizedDrawingEnabled(){return false;}

	@Override protected void paintComponent(Graphics g){
		if(bg!=null){
			Graphics2D d=Ui.smooth(g);
			bg.paint(d,getWidth(),getHeight());
			d.dispose();
		}
		super.paintComponent(g);
	}
	@Override public void paint(Graphics g){
		super.paint(g);
		// This runs after super.paint has drawn the children, so fg covers every layer.
		if(fg!=null){Graphics2D d=Ui.smooth(g);fg.paint(d,getWidth(),getHeight());d.dispose();}
	}
	/** Ancho de un hijo: el que le da size() y con el que heightForWidth lo mide. */
	private static int childWidth(Component c,LP lp,int iw){
		// Example: with iw=300, left=right=10 and a preferred width of 400, the width is
		// min(280,400)=280; with maxWidth=200 it becomes 200.
		int w=lp.width==LP.MATCH?iw-lp.left-lp.right:lp.width>=0?lp.width:Math.min(iw-lp.left-lp.right,c.getPreferredSize().width);
		return lp.maxWidth>0?Math.min(w,lp.maxWidth):w;
	}
	/** {w,h} de un hijo. */
	private int[]size(Component c,LP lp,int iw,int ih){
		int w=childWidth(c,lp,iw);
		// A content-measured height never exceeds the inner height minus margins, and both sizes
		// are clamped to 0 or more.
		int h=lp.height==LP.MATCH?ih-lp.top-lp.bottom:lp.height>=0?lp.height:Math.min(Math.max(0,ih-lp.top-lp.bottom),LP.heightFor(c,Math.max(0,w)));
		return new int[]{Math.max(0,w),Math.max(0,h)};
	}
	public int heightForWidth(int width){
		int iw=width-padL-padR,max=0;
		for(Component c:getComponents()){
			if(!c.isVisible())continue;
			LP lp=LP.get(c);
			int w=childWidth(c,lp,iw);
			// Unlike size(), this does not cap by an available height, so MATCH children count at
			// their content height.
			max=Math.max(max,(lp.height>=0?lp.height:LP.heightFor(c,Math.max(0,w)))+lp.top+lp.bottom);
		}
		return max+padT+padB;
	}
	public Dimension getPreferredSize(){
		if(isPreferredSizeSet())return super.getPreferredSize();
		int w=0;
		for(Component c:getComponents()){
			if(!c.isVisible())continue;
			LP lp=LP.get(c);
			w=Math.max(w,(lp.width>=0?lp.width:c.getPreferredSize().width)+lp.left+lp.right);
		}
		w+=padL+padR;
		return new Dimension(w,heightForWidth(w));
	}
	public Dimension getMinimumSize(){return new Dimension(0,0);}

	private final class Layout implements LayoutManager{
		public void addLayoutComponent(String n,Component c){}
		public void removeLayoutComponent(Component c){}
		public Dimension preferredLayoutSize(Container p){return getPreferredSize();}
		public Dimension minimumLayoutSize(Container p){return new Dimension(0,0);}
		public void layoutContainer(Container p){
			int W=getWidth(),H=getHeight();
			int iw=Math.max(0,W-padL-padR),ih=Math.max(0,H-padT-padB);
			for(Component c:getComponents()){
				LP lp=LP.get(c);
				int[]s=size(c,lp,iw,ih);
				// bits 0-1: horizontal (3 centro, 2 derecha); bits 2-3: vertical (12 centro, 8 abajo)
				int g=lp.gravity==0?LP.START|LP.TOP:lp.gravity,h=g&LP.H_MASK,v=g&LP.V_MASK;
				int x=h==LP.CENTER_H?padL+lp.left+(iw-lp.left-lp.right-s[0])/2:h==LP.END?W-padR-lp.right-s[0]:padL+lp.left;
				int y=v==LP.CENTER_V?padT+lp.top+(ih-lp.top-lp.bottom-s[1])/2:v==LP.BOTTOM?H-padB-lp.bottom-s[1]:padT+lp.top;
				c.setBounds(x,y,s[0],s[1]);
			}
		}
	}
}
