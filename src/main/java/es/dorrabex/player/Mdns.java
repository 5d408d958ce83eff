/*
 * Advertises and discovers one service type over multicast DNS on the standard group and port
 * 5353. A Responder encodes a single fixed response packet once, announces it twice, then replays
 * it from a daemon thread whenever a query names its service, instance or host. browse repeats a
 * PTR query for a time window and feeds every reply through parse into a map of services and a map
 * of host names to IPv4 addresses, which are joined at the end. All packet building and reading
 * goes through the shared name and big-endian integer helpers.
 */
package es.dorrabex.player;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The numeric constants are DNS record type codes. GROUP stays null if the group address fails to
 * resolve in the static initializer.
 */
final class Mdns{static final String SERVICE="_dorrabex._tcp.local";private static final int PORT=5353,A=1,PTR=12,TXT=16,SRV=33,ANY=255;private static final InetAddress GROUP;static{InetAddress g=null;try{g=InetAddress.getByName("224.0.0.251");}catch(Exception ignored){}GROUP=g;}private Mdns(){}
/**
 * port stays 0 and host stays empty until an SRV record (or a matching A record) supplies them;
 * browse drops entries still in that state.
 */
static final class Service{String name="",host="",target="";int port;Map<String,String>txt=new HashMap<>();@Override public String toString(){return name+" "+host+":"+port;}}
/**
 * running is volatile so that stop, called from another thread, ends the receive loop.
 */
static final class Responder{private volatile boolean running=true;private MulticastSocket socket;private final byte[] answer;private final String instance,hostName;
/**
 * The random suffix is below 65535, so it has one to four hex digits. The A record carries the
 * address of iface. The socket binds port 5353 with address reuse so other mDNS listeners on the
 * machine can share it; if the interface-specific join throws, it joins on the default interface
 * instead. The thread starts before announce so queries arriving during the announcements are
 * answered, and the constructor blocks about 500 ms.
 */
Responder(String instanceName,int port,Map<String,String>txt,String iface)throws Exception{instance=instanceName+".\u005f\u0072\u0061\u006d\u0069\u0072\u006f\u0076\u0069\u0073\u0069\u006f\u006e\u002e\u005f\u0074\u0063\u0070.local";hostName="dorrabex-"+Integer.toHexString(new Random().nextInt(65535))+".local";answer=Mdns.response(instance,hostName,port,txt,InetAddress.getByName(iface));socket=new MulticastSocket(null);socket.setReuseAddress(true);socket.bind(new InetSocketAddress(Mdns.PORT));try{socket.joinGroup(new InetSocketAddress(Mdns.GROUP,Mdns.PORT),Mdns.interfaceFor(iface));}catch(Exception e){socket.joinGroup(Mdns.GROUP);}socket.setTimeToLive(255);Thread t=new Thread(this::loop,"rv-mdns");t.setDaemon(true);t.start();announce();}
/**
 * Two unsolicited sends 250 ms apart; send failures are ignored.
 */
private void announce(){for(int i=0;i<2;i++)try{socket.send(new DatagramPacket(answer,answer.length,GROUP,PORT));Thread.sleep(250);}catch(Exception ignored){}}
/**
 * questions returns null for response packets and malformed ones, which are skipped. The service
 * name matches only for PTR or ANY questions, while the instance and host names match any type.
 * The answer is always multicast. It is also sent straight to the sender when a question set the
 * unicast-response bit or the sender is not on port 5353. Errors keep the loop running unless stop
 * cleared running.
 */
private void loop(){byte[]b=new byte[9000];while(running)try{DatagramPacket p=new DatagramPacket(b,b.length);socket.receive(p);Question[]qs=questions(Arrays.copyOf(p.getData(),p.getLength()));if(qs==null)continue;boolean ask=false,unicast=false;for(Question q:qs){String n=q.name.toLowerCase(Locale.ROOT);if(n.equals(SERVICE.toLowerCase(Locale.ROOT))&&(q.type==PTR||q.type==ANY)||n.equals(instance.toLowerCase(Locale.ROOT))||n.equals(hostName.toLowerCase(Locale.ROOT))){ask=true;unicast|=q.unicast;}}if(!ask)continue;socket.send(new DatagramPacket(answer,answer.length,GROUP,PORT));if(unicast||p.getPort()!=PORT)socket.send(new DatagramPacket(answer,answer.length,p.getAddress(),p.getPort()));}catch(Exception e){if(!running)return;}}
/**
 * Closing the socket makes the blocked receive throw; because running is already false, the loop
 * then returns.
 */
void stop(){running=false;try{socket.close();}catch(Exception ignored){}}}
/**
 * Returns null if addr does not resolve or if no local interface owns it.
 */
private static NetworkInterface interfaceFor(String addr){try{return NetworkInterface.getByInetAddress(InetAddress.getByName(addr));}catch(Exception e){return null;}}
/**
 * If port 5353 is taken, it falls back to an ephemeral port, where only unicast replies arrive;
 * the query's unicast bit asks for those. The 300 ms receive timeout lets the loop recheck the
 * clock. With timeoutMs 2500, queries go out at about 0, 1000 and 2000 ms. A timeout of 0 or less
 * sends nothing and returns an empty list.
 */
static List<Service>browse(int timeoutMs){Map<String,Service>found=new LinkedHashMap<>();Map<String,String>hosts=new HashMap<>();MulticastSocket s=null;try{s=new MulticastSocket(null);s.setReuseAddress(true);try{s.bind(new InetSocketAddress(PORT));}catch(Exception e){s.close();s=new MulticastSocket();}try{String a=LanServer.localAddress();if(a!=null)s.joinGroup(new InetSocketAddress(GROUP,PORT),interfaceFor(a));else s.joinGroup(GROUP);}catch(Exception ignored){}s.setSoTimeout(300);s.setTimeToLive(255);byte[]q=query(SERVICE,PTR,true);long end=System.currentTimeMillis()+timeoutMs,next=0;byte[]b=new byte[9000];while(System.currentTimeMillis()<end){if(System.currentTimeMillis()>=next){try{s.send(new DatagramPacket(q,q.length,GROUP,PORT));}catch(Exception ignored){}next=System.currentTimeMillis()+1000;}try{DatagramPacket p=new DatagramPacket(b,b.length);s.receive(p);parse(Arrays.copyOf(p.getData(),p.getLength()),found,hosts,p.getAddress());}catch(SocketTimeoutException ignored){}}}catch(Exception ignored){}finally{if(s!=null)s.close();}List<Service>r=new ArrayList<>();for(Service x:found.values()){if(x.host.isEmpty())x.host=hosts.getOrDefault(x.target.toLowerCase(Locale.ROOT),"");if(!x.host.isEmpty()&&x.port>0)r.add(x);}return r;}
/**
 * unicast is the top bit of the question's class field.
 */
private static final class Question{String name;int type;boolean unicast;}
/**
 * The header has ID 0, flags 0 and one question. The class is 0x8001 (IN plus the unicast-response
 * bit) or plain 1.
 */
private static byte[]query(String name,int type,boolean unicast){ByteArrayOutputStream o=new ByteArrayOutputStream();short16(o,0);short16(o,0);short16(o,1);short16(o,0);short16(o,0);short16(o,0);writeName(o,name);short16(o,type);short16(o,unicast?0x8001:1);return o.toByteArray();}
/**
 * Flags 0x8400 mark an authoritative response with one answer (PTR) and three additional records.
 * Only the PTR omits the cache-flush bit in its class. SRV rdata is priority 0, weight 0, port,
 * then the host name, hence length 6 plus the name. Each TXT entry is a length byte followed by
 * "key=value" cut to 255 bytes, so {"v":"1"} gives 3,'v','=','1'. An empty map yields a single
 * zero byte. Names are written uncompressed.
 */
private static byte[]response(String instance,String host,int port,Map<String,String>txt,InetAddress addr){ByteArrayOutputStream o=new ByteArrayOutputStream();short16(o,0);short16(o,0x8400);short16(o,0);short16(o,1);short16(o,0);short16(o,3);writeName(o,SERVICE);short16(o,PTR);short16(o,1);int32(o,4500);byte[]pt=name(instance);short16(o,pt.length);o.write(pt,0,pt.length);writeName(o,instance);short16(o,SRV);short16(o,0x8001);int32(o,120);byte[]hn=name(host);short16(o,6+hn.length);short16(o,0);short16(o,0);short16(o,port);o.write(hn,0,hn.length);ByteArrayOutputStream t=new ByteArrayOutputStream();for(Map.Entry<String,String>e:txt.entrySet()){byte[]v=(e.getKey()+"="+e.getValue()).getBytes(StandardCharsets.UTF_8);t.write(Math.min(255,v.length));t.write(v,0,Math.min(255,v.length));}if(t.size()==0)t.write(0);writeName(o,instance);short16(o,TXT);short16(o,0x8001);int32(o,4500);short16(o,t.size());o.write(t.toByteArray(),0,t.size());writeName(o,host);short16(o,A);short16(o,0x8001);int32(o,120);byte[]ip=addr.getAddress();short16(o,ip.length);o.write(ip,0,ip.length);return o.toByteArray();}
/**
 * Questions start after the 12-byte header, and each one is followed by 4 bytes of type and class.
 * Any out-of-range read returns null.
 */
private static Question[]questions(byte[]d){try{if((u16(d,2)&0x8000)!=0)return null;int n=u16(d,4);int[]at={12};Question[]r=new Question[n];for(int i=0;i<n;i++){Question q=new Question();q.name=readName(d,at);q.type=u16(d,at[0]);q.unicast=(u16(d,at[0]+2)&0x8000)!=0;at[0]+=4;r[i]=q;}return r;}catch(Exception e){return null;}}
/**
 * Only responses are read. The 8 bytes skipped after the owner name are type, class and TTL. at[0]
 * is reset to data+len after every record, whatever its rdata held. SRV port sits at offset 4 and
 * the target name at offset 6. The packet's IPv4 source address is a fallback host that a later A
 * record for the target overrides. TXT is applied only to services already seen, and strings
 * lacking '=' past the first byte are dropped. If a read fails, parsing stops and records read so
 * far are kept.
 */
private static void parse(byte[]d,Map<String,Service>found,Map<String,String>hosts,InetAddress from){try{if((u16(d,2)&0x8000)==0)return;int qd=u16(d,4),an=u16(d,6),ns=u16(d,8),ar=u16(d,10);int[]at={12};for(int i=0;i<qd;i++){readName(d,at);at[0]+=4;}for(int i=0;i<an+ns+ar;i++){String owner=readName(d,at);int type=u16(d,at[0]);at[0]+=8;int len=u16(d,at[0]);at[0]+=2;int data=at[0];if(type==PTR&&owner.equalsIgnoreCase(SERVICE)){String inst=readName(d,new int[]{data});found.computeIfAbsent(inst.toLowerCase(Locale.ROOT),k->{Service s=new Service();s.name=label(inst);return s;});}else if(type==SRV){Service s=found.computeIfAbsent(owner.toLowerCase(Locale.ROOT),k->{Service x=new Service();x.name=label(owner);return x;});s.port=u16(d,data+4);s.target=readName(d,new int[]{data+6});if(s.host.isEmpty()&&from instanceof Inet4Address)s.host=from.getHostAddress();}else if(type==TXT){Service s=found.get(owner.toLowerCase(Locale.ROOT));if(s!=null){for(int p=data;p<data+len;){int l=d[p]&255;String kv=new String(d,p+1,Math.min(l,data+len-p-1),StandardCharsets.UTF_8);p+=l+1;int eq=kv.indexOf('=');if(eq>0)s.txt.put(kv.substring(0,eq),kv.substring(eq+1));}}}else if(type==A&&len==4){hosts.put(owner.toLowerCase(Locale.ROOT),(d[data]&255)+"."+(d[data+1]&255)+"."+(d[data+2]&255)+"."+(d[data+3]&255));}at[0]=data+len;}for(Service s:found.values())if(!s.target.isEmpty()&&hosts.containsKey(s.target.toLowerCase(Locale.ROOT)))s.host=hosts.get(s.target.toLowerCase(Locale.ROOT));}catch(Exception ignored){}}
/**
 * Turns "Name._dorrabex._tcp.local" into "Name". Names without that suffix pass through
 * unchanged.
 */
private static String label(String n){String s=n;if(s.toLowerCase(Locale.ROOT).endsWith("."+SERVICE.toLowerCase(Locale.ROOT)))s=s.substring(0,s.length()-SERVICE.length()-1);return s;}
// reads a DNS name at at[0], following compression pointers; at[0] moves past the name as stored in place
private static String readName(byte[]d,int[]at){StringBuilder sb=new StringBuilder();int i=at[0];boolean jumped=false;for(int guard=1;;guard++){if(guard>128)throw new IllegalStateException(Tr.t("nombre DNS no válido"));int l=d[i]&255;if(l==0){i++;if(!jumped)at[0]=i;return sb.toString();}if((l&0xc0)==0xc0){int p=((l&63)<<8)|(d[i+1]&255);if(!jumped)at[0]=i+2;jumped=true;i=p;continue;}i++;if(sb.length()>0)sb.append('.');sb.append(new String(d,i,l,StandardCharsets.UTF_8));i+=l;}}
/**
 * writeName turns "a.local" into 1,'a',5,'l','o','c','a','l',0 and cuts each label to 63 bytes.
 * u16, short16 and int32 use big-endian order.
 */
private static byte[]name(String s){ByteArrayOutputStream o=new ByteArrayOutputStream();writeName(o,s);return o.toByteArray();}private static void writeName(ByteArrayOutputStream o,String s){for(String p:s.split("\\.")){byte[]b=p.getBytes(StandardCharsets.UTF_8);int n=Math.min(63,b.length);o.write(n);o.write(b,0,n);}o.write(0);}private static int u16(byte[]d,int i){return((d[i]&255)<<8)|(d[i+1]&255);}private static void short16(ByteArrayOutputStream o,int v){o.write((v>>8)&255);o.write(v&255);}private static void int32(ByteArrayOutputStream o,int v){o.write((v>>>24)&255);o.write((v>>16)&255);o.write((v>>8)&255);o.write(v&255);}}
