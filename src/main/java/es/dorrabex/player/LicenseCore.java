package es.dorrabex.player;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Núcleo de verificación de licencias: tokens firmados con ECDSA P-256
 * (payload + "." + BASE64URL(R||S)), código de dispositivo y política
 * temporal de trial/licencia.
 */
final class LicenseCore{
	/** Clave PÚBLICA con la que se verifican los tokens. */
	static final String PUBLIC_KEY="MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqjrpOyVRhxMVCC3Qcos4iXds6guBX7ScIAY1U8Q1n6qqMjcRuxOjhzYQ/meLm2WvGaw9LPFABuVFGNCEUEgaVw==";

	/** Alfabeto del código: sin O ni I para que no se confundan con 0 y 1. */
	static final String ALPHABET="ABCDEFGHJKMNPQRSTUVWXYZ23456789";

	static final long DAY=24L*60L*60L*1000L;
	static final int TRIAL_DAYS=7;
	/** Días sin llegar al servidor antes de bloquear. */
	static final int OFFLINE_GRACE_DAYS=3;

	static final class Token{
		final String type,device,code,plan,raw;
		final long start,end;
		Token(String type,String device,String code,String plan,long start,long end,String raw){
			this.type=type;this.device=device;this.code=code;this.plan=plan;
			this.start=start;this.end=end;this.raw=raw;
		}
		/** Licencia de por vida = licencia con end==0. */
		boolean lifetime(){return "L".equals(type)&&end==0;}
	}

	static PublicKey publicKey(String publicKeyBase64)throws Exception{
		// Parsing the key is costly, so the last key is reused for as long as the same text is
		// passed in.
		if(publicKeyBase64.equals(cachedKeyText)&&cachedKey!=null)return cachedKey;
		PublicKey key=KeyFactory.getInstance("EC")
			.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
		cachedKey=key;cachedKeyText=publicKeyBase64;
		return key;
	}

	private static volatile PublicKey cachedKey;
	private static volatile String cachedKeyText;
	private static final Map<String,Token> VERIFIED=Collections.synchronizedMap(
		new LinkedHashMap<String,Token>(8,0.75f,true){
			@Override protected boolean removeEldestEntry(Map.Entry<String,Token> eldest){return size()>8;}
		});

	/** Caché LRU de tokens ya verificados, indexada por clave y token. */
	static Token parse(String raw,String publicKeyBase64){
		if(raw==null)return null;
		// The key's length and hash are prefixed so that the same token checked against a
		// different key gets a separate entry. Only successful verifications are cached; failures
		// are verified again each time.
		String key=publicKeyBase64.length()+":"+publicKeyBase64.hashCode()+":"+raw;
		Token hit=VERIFIED.get(key);
		if(hit!=null)return hit;
		Token t=verify(raw,publicKeyBase64);
		if(t!=null)VERIFIED.put(key,t);
		return t;
	}

	private static Token verify(String raw,String publicKeyBase64){
		try{
			// Tokens longer than 600 characters are rejected before any decoding or signature work
			// is done.
			if(raw==null||raw.length()>600)return null;
			int dot=raw.lastIndexOf('.');
			// The last dot separates the signature, so the payload may itself contain dots; a dot
			// at index 0 would leave an empty payload.
			if(dot<1)return null;
			String payload=raw.substring(0,dot);
			byte[]sig=Base64.getUrlDecoder().decode(raw.substring(dot+1));
			// A P-256 signature in raw form is 32 bytes of R followed by 32 bytes of S; any other
			// length is rejected.
			if(sig.length!=64)return null;
			Signature v=Signature.getInstance("SHA256withECDSA");
			v.initVerify(publicKey(publicKeyBase64));
			v.update(payload.getBytes(StandardCharsets.UTF_8));
			if(!v.verify(rawToDer(sig)))return null;
			// RV1|T|device|start|end  o  RV1|L|device|code|plan|start|end
			String[]f=payload.split("\\|",-1);
			if(f.length<5||!"RV1".equals(f[0]))return null;
			if("T".equals(f[1])&&f.length==5)
				return new Token("T",f[2],"","trial",Long.parseLong(f[3]),Long.parseLong(f[4]),raw);
			if("L".equals(f[1])&&f.length==7)
				return new Token("L",f[2],f[3],f[4],Long.parseLong(f[5]),Long.parseLong(f[6]),raw);
			return null;
		}catch(Exception e){return null;}
	}

	/** Convierte la firma raw R||S (64 bytes) al formato DER que espera
	 * Signature con SHA256withECDSA. */
	static byte[]rawToDer(byte[]raw){
		byte[]r=derInt(Arrays.copyOfRange(raw,0,32));
		byte[]s=derInt(Arrays.copyOfRange(raw,32,64));
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		int len=r.length+s.length;
		// DER lengths above 127 need the long form with a single 0x81 length byte. The two
		// integers together need at most 70 bytes.
		out.write(0x30);if(len>127)out.write(0x81);out.write(len);
		out.write(r,0,r.length);out.write(s,0,s.length);
		return out.toByteArray();
	}

	private static byte[]derInt(byte[]unsigned){
		// A signum of 1 makes the value positive, and toByteArray adds a leading 0x00 when the top
		// bit is set, as DER requires for positive INTEGERs.
		byte[]b=new BigInteger(1,unsigned).toByteArray();
		byte[]o=new byte[b.length+2];
		o[0]=0x02;o[1]=(byte)b.length;
		System.arraycopy(b,0,o,2,b.length);
		return o;
	}

	// ---- código de dispositivo --------------------------------------------

	/** SHA-256("RV|"+device) sobre ALPHABET, 8 dígitos, formato XXXX-XXXX. */
	static String deviceCode(String device){
		try{
			byte[]h=MessageDigest.getInstance("SHA-256")
				.digest(("RV|"+device).getBytes(StandardCharsets.UTF_8));
			StringBuilder b=new StringBuilder();
			for(int i=0;i<8;i++){
				// Each of the first 8 hash bytes is reduced modulo the 31 letters of the alphabet.
				b.append(ALPHABET.charAt((h[i]&0xff)%ALPHABET.length()));
				if(i==3)b.append('-');
			}
			return b.toString();
		}catch(Exception e){throw new IllegalStateException(e);}
	}

	/** Acepta minúsculas, guiones o espacios. Devuelve el código en 8
	 * mayúsculas o null si no parece uno válido. */
	static String normalizeCode(String input){
		if(input==null)return null;
		// Every non-alphanumeric character is stripped first, so "abcd-efgh" and "ABCD EFGH" both
		// normalise to the same 8 characters without a dash.
		String s=input.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]","");
		if(s.length()!=8)return null;
		for(char c:s.toCharArray())if(ALPHABET.indexOf(c)<0)return null;
		return s;
	}

	// ---- política temporal -------------------------------------------------

	static enum Kind{OFF,TRIAL,ACTIVE,EXPIRED}

	static final class State{
		final Kind kind;
		final long until;
		final int daysLeft;
		final String plan;
		final boolean licenseExpired;
		/** true si se bloquea hasta que la app conecte con el servidor. */
		final boolean needsConnection;
		State(Kind kind,long until,int daysLeft,String plan,boolean licenseExpired){
			this(kind,until,daysLeft,plan,licenseExpired,false);
		}
		State(Kind kind,long until,int daysLeft,String plan,boolean licenseExpired,boolean needsConnection){
			this.kind=kind;this.until=until;this.daysLeft=daysLeft;this.plan=plan;
			this.licenseExpired=licenseExpired;this.needsConnection=needsConnection;
		}
		/** true en todo estado salvo EXPIRED (también en trial). */
		boolean allowed(){return kind!=Kind.EXPIRED;}
	}

	/**
	 * Estado efectivo. Notas:
	 *  - La licencia válida gana al trial; si caducó se muestra expired con
	 *    el plan real y el trial ya no cuenta.
	 *  - Sin trial firmado, pasados OFFLINE_GRACE_DAYS desde el inicio se
	 *    bloquea hasta conectar, aunque queden días de trial.
	 */
	static State evaluate(boolean required,String device,Token license,Token trial,long connectWindowStart,long now){
		// When licensing is not required, the state is OFF, which allowed() treats as permitted.
		if(!required)return new State(Kind.OFF,0,0,"",false);
		boolean wasActive=false;
		// A license counts only if it was issued for this device. An end of 0 means it never
		// expires and reports MAX_VALUE days left.
		if(license!=null&&"L".equals(license.type)&&device.equals(license.device)){
			if(license.end==0)return new State(Kind.ACTIVE,0,Integer.MAX_VALUE,license.plan,false);
			if(now<license.end)return new State(Kind.ACTIVE,license.end,daysLeft(license.end,now),license.plan,false);
			wasActive=true;
		}
		boolean ownTrial=trial!=null&&"T".equals(trial.type)&&device.equals(trial.device);
		// Without a signed trial, the trial runs 7 days from the window start, or from now if none
		// has been recorded.
		long start=connectWindowStart>0?connectWindowStart:now;
		long trialEnd=ownTrial?trial.end:start+TRIAL_DAYS*DAY;
		// Trial local sin token del servidor tras el margen offline: hace falta conexión.
		boolean inWindow=!wasActive&&!ownTrial&&now>=start+OFFLINE_GRACE_DAYS*DAY&&now<trialEnd;
		if(inWindow)return new State(Kind.EXPIRED,trialEnd,daysLeft(trialEnd,now),"trial",false,true);
		// Once a license has existed, the trial never applies again.
		if(!wasActive&&now<trialEnd)return new State(Kind.TRIAL,trialEnd,daysLeft(trialEnd,now),"trial",false);
		return new State(Kind.EXPIRED,wasActive?license.end:trialEnd,0,wasActive?license.plan:"trial",wasActive);
	}

	/** Días completos restantes (redondeo arriba). */
	static int daysLeft(long until,long now){
		long ms=until-now;
		// The result is rounded up, so 1 ms left counts as 1 day, and it is capped to fit in an
		// int.
		return ms<=0?0:(int)Math.min(Integer.MAX_VALUE,(ms+DAY-1)/DAY);
	}

	static long guardedNow(long now,long lastSeenAt){
		// El tiempo nunca baja del último momento conocido aunque se atrase el reloj.
		return Math.max(now,lastSeenAt);
	}

	/**
	 * Tiempo efectivo para evaluar caducidad: con sincronización de servidor
	 * se suma el desfase conocido; nunca baja de lowerBound.
	 */
	static long effectiveNow(long now,long serverOffset,boolean hasServerSync,long lowerBound){
		long base=hasServerSync?now+serverOffset:now;
		// The lower bound keeps the effective time from going backwards when the clock or the
		// server offset moves back.
		return Math.max(base,lowerBound);
	}

	private LicenseCore(){}
}
