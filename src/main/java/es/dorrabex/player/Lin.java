package es.dorrabex.player;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Pila lineal (vertical u horizontal) que calcula su tamaño preferido desde
 * los hijos y sus LP (tamaño, márgenes, gravity, weight, maxWidth,
 * heightForWidth).
 */
class Lin extends JPanel implements LP.HeightForWidth{
	/**
	 * V and H are the values passed to the constructor and to the stretchFill parameter of
	 * mainSizes.
	 */
	static final boolean V=true,H=false;
	boolean vertical;
	int gravity=LP.START|LP.TOP,padL,padT,padR,padB;
	LP.Painter bg;
	/**
	 * This guard stops a re-entrant layoutContainer call, for example one triggered by a child
	 * resizing during layout.
	 */
	private boolean inLayout;

	Lin(boolean vertical){super(null);this.vertical=vertical;setOpaque(false);setLayout(new Layout());}
	static Lin v(){return new Lin(true);}
	static Lin h(){return new Lin(false);}
	Lin pad(float l,float t,float r,float b){padL=Ui.dp(l);padT=Ui.dp(t);padR=Ui.dp(r);padB=Ui.dp(b);revalidate();return this;}
	Lin padPx(int l,int t,int r,int b){padL=l;padT=t;padR=r;padB=b;revalidate();return this;}
	Lin gravity(int g){gravity=g;revalidate();return this;}
	Lin bg(LP.Painter p){bg=p;repaint();return this;}
	<T extends Component>T add(T c,LP lp){LP.set(c,lp);super.add(c);return c;}
	<T extends Component>T add(T c,LP lp,int i){LP.set(c,lp);super.add(c,i);return c;}
	Lin clear(){removeAll();revalidate();repaint();return this;}

	@Override protected void paintComponent(Graphics g){
		if(bg!=null){
			Graphics2D d=Ui.smooth(g);
			bg.paint(d,getWidth(),getHeight());
			d.dispose();
		}
		super.paintComponent(g);
	}

	/** Tamaño transversal de un hijo; -1 en horizontal cuando depende del
	 * alto de su contenido. */
	private int crossSize(Component c,LP lp,int crossPrefer){
		// The available space is the cross extent minus the child's cross-axis margins, never less
		// than 0.
		int avail=Math.max(0,crossPrefer-(vertical?lp.left+lp.right:lp.top+lp.bottom));
		int w=vertical?lp.width:lp.height;
		int maxW=vertical&&lp.maxWidth>0?lp.maxWidth:Integer.MAX_VALUE;
		// maxWidth only limits the width, so it applies only when the cross axis is horizontal.
		if(w==LP.MATCH)return Math.min(maxW,avail);
		if(w>=0)return Math.min(maxW,w);
		if(vertical)return Math.min(maxW,Math.min(avail,c.getPreferredSize().width));
		return -1; // horizontal: el alto lo estira la pila
	}

	/**
	 * Alto/ancho principal de cada hijo.
	 * stretchFill=true: los FILL principales ocupan todo el eje y el
	 * sobrante se reparte entre los hijos con weight>0.
	 * stretchFill=false: medición; los hijos con weight y tamaño principal 0
	 * se miden por su contenido.
	 */
	private int[]mainSizes(Component[]kids,int main,int cross,boolean stretchFill){
		int n=kids.length;
		int[]m=new int[n];
		int fixed=0;
		float totalW=0;
		for(int i=0;i<n;i++){
			Component c=kids[i];if(!c.isVisible())continue;
			LP lp=LP.get(c);
			int s=vertical?lp.height:lp.width;
			// A fill child takes the whole main axis only when stretching; when measuring, it uses
			// its content size, meaning heightForWidth in a vertical stack or the preferred width
			// in a horizontal one.
			int size=s>=0?s:(s==LP.MATCH&&stretchFill?Math.max(0,main-(vertical?lp.top+lp.bottom:lp.left+lp.right)):(vertical?LP.heightFor(c,crossSize(c,lp,cross)):c.getPreferredSize().width));
			// A weighted child with a main size of 0 starts empty and receives only its share of
			// the leftover space.
			if(lp.weight>0){totalW+=lp.weight;if(s==0)size=0;}
			m[i]=size;
			fixed+=size+(vertical?lp.top+lp.bottom:lp.left+lp.right);
		}
		// weights se reparten TODO el sobrante por el peso
		if(stretchFill&&totalW>0){
			int sobrante=main-fixed;
			if(sobrante>0){
				int used=0,last=-1;
				for(int i=0;i<n;i++){
					Component c=kids[i];if(!c.isVisible())continue;
					LP lp=LP.get(c);
					if(lp.weight<=0)continue;
					// Shares are truncated, and the rounding remainder goes to the last weighted
					// child so the total is exact. For example, 10 px over weights 1, 1 and 1
					// gives 3, 3 and 4.
					int cuota=(int)(sobrante*lp.weight/totalW);
					m[i]+=cuota;used+=cuota;last=i;
				}
				if(last>=0)m[last]+=sobrante-used;
			}
		}else if(!stretchFill&&totalW>0){
			// Sin estirar, los weighted de tamaño 0 se miden por su contenido.
			for(int i=0;i<n;i++){
				Component c=kids[i];if(!c.isVisible())continue;
				LP lp=LP.get(c);
				int s=vertical?lp.height:lp.width;
				if(lp.weight<=0||s!=0)continue;
				m[i]=vertical?LP.heightFor(c,crossSize(c,lp,cross)):c.getPreferredSize().width;
			}
		}
		return m;
	}

	public int heightForWidth(int width){
		Component[]kids=getComponents();
		int iw=Math.max(0,width-padL-padR);
		if(vertical){
			// Medición: sin estirar los FILL ni repartir peso.
			int[]m=mainSizes(kids,536870911,iw,H);
			int h=padT+padB;
			for(int i=0;i<kids.length;i++){if(!kids[i].isVisible())continue;LP lp=LP.get(kids[i]);h+=m[i]+lp.top+lp.bottom;}
			return h;
		}
		// Horizontal: reparte el ancho como en el layout real y mide el alto de cada hijo.
		int[]m=mainSizes(kids,iw,0,true);
		int h=0;
		for(int i=0;i<kids.length;i++){
			Component k=kids[i];if(!k.isVisible())continue;LP lp=LP.get(k);
			h=Math.max(h,(lp.height>=0?lp.height:LP.heightFor(k,m[i]))+lp.top+lp.bottom);
		}
		return h+padT+padB;
	}

	public Dimension getPreferredSize(){
		if(isPreferredSizeSet())return super.getPreferredSize();
		Component[]kids=getComponents();
		if(vertical){
			int w=0;
			for(Component c:kids){if(!c.isVisible())continue;LP lp=LP.get(c);w=Math.max(w,(lp.width>=0?lp.width:c.getPreferredSize().width)+lp.left+lp.right);}
			w+=padL+padR;
			return new Dimension(w,heightForWidth(w));
		}else{
			// A horizontal stack's preferred width is the sum of its children's widths, whereas a
			// vertical stack uses the widest child.
			int w=padL+padR;
			for(Component c:kids){if(!c.isVisible())continue;LP lp=LP.get(c);w+=(lp.width>=0?lp.width:c.getPreferredSize().width)+lp.left+lp.right;}
			return new Dimension(w,heightForWidth(w));
		}
	}
	public Dimension getMinimumSize(){return new Dimension(0,0);}

	private final class Layout implements LayoutManager{
		public void addLayoutComponent(String n,Component c){}
		public void removeLayoutComponent(Component c){}
		public Dimension preferredLayoutSize(Container p){return getPreferredSize();}
		public Dimension minimumLayoutSize(Container p){return new Dimension(0,0);}
		public void layoutContainer(Container p){
			if(inLayout)return;inLayout=true;
			try{
			Component[]kids=getComponents();
			int W=getWidth(),H=getHeight();
			int iw=Math.max(0,W-padL-padR),ih=Math.max(0,H-padT-padB);
			int main=vertical?ih:iw,cross=vertical?iw:ih;
			int[]m=mainSizes(kids,main,cross,true);
			int total=0;float totalW=0;
			for(int i=0;i<kids.length;i++){if(!kids[i].isVisible())continue;LP lp=LP.get(kids[i]);total+=m[i]+(vertical?lp.top+lp.bottom:lp.left+lp.right);totalW+=lp.weight;}
			int lead=0;
			// gravity: bits 0-1 horizontal (3 centro, 2 derecha); bits 2-3 vertical (12 centro, 8 abajo)
			if(totalW==0&&total<main){
				int g=vertical?(gravity&LP.V_MASK):(gravity&LP.H_MASK);
				if(vertical){if(g==LP.CENTER_V)lead=(main-total)/2;else if(g==LP.BOTTOM)lead=main-total;}
				else{if(g==LP.CENTER_H)lead=(main-total)/2;else if(g==LP.END)lead=main-total;}
			}
			int cur=(vertical?padT:padL)+lead;
			for(int i=0;i<kids.length;i++){
				Component c=kids[i];if(!c.isVisible())continue;LP lp=LP.get(c);
				int csz=crossSize(c,lp,cross);
				// When the child's size comes from its content, its height is measured at the
				// width already assigned to it and capped to the available cross space.
				if(csz<0)csz=Math.min(Math.max(0,cross-lp.top-lp.bottom),LP.heightFor(c,m[i]));
				// A child's own gravity overrides the stack's gravity on the cross axis only.
				int g=lp.gravity!=0?lp.gravity:gravity;
				if(vertical){
					int y=cur+lp.top,x;
					int ha=g&LP.H_MASK;
					if(ha==LP.CENTER_H)x=padL+lp.left+(iw-lp.left-lp.right-csz)/2;
					else if(ha==LP.END)x=W-padR-lp.right-csz;
					else x=padL+lp.left;
					c.setBounds(x,y,csz,m[i]);
					cur=y+m[i]+lp.bottom;
				}else{
					int x=cur+lp.left,y;
					int va=g&LP.V_MASK;
					if(va==LP.CENTER_V)y=padT+lp.top+(ih-lp.top-lp.bottom-csz)/2;
					else if(va==LP.BOTTOM)y=H-padB-lp.bottom-csz;
					else y=padT+lp.top;
					c.setBounds(x,y,m[i],csz);
					cur=x+m[i]+lp.right;
				}
			}
			}finally{inLayout=false;}
		}
	}
}
