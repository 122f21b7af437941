/*
 * Java-side wrappers around native certificate routines: building certificates from P10 data,
 * pulling a temporary key pair out of a complete P10, producing P10 request info from a key
 * packet, wrapping data in a P7 structure, and encrypting with an external certificate. Each
 * wrapper preallocates an output buffer and passes a one-element int array holding its capacity.
 * After the native call returns 0, it copies only the first size bytes that the native side wrote
 * back into that array. The key-packet helpers map between ReadPacket/WritePacket objects and the
 * raw byte pairs the native methods use.
 */
package com.mividex.security;

import com.mividex.slotapi.BaseDevice;
import com.mividex.slotapi.ReadPacket;
import com.mividex.slotapi.WritePacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class EsUtils {

    public native static byte[] serverConstructCertFromP10Data(byte[] p10Data, String commonName);
    /**
     * Private; callers go through serverConstructDoubleCert, which supplies three output buffers,
     * each paired with an in/out size array.
     */
    private native static int serverConstructDoubleCertFromP10Data(byte[] p10Data,
                                                                  String clientCommonName,
                                                                  String serverCommonName,
                                                                  byte[] iclCertData,
                                                                  int[] iclCertSize,
                                                                  byte[] oclCertData,
                                                                  int[] oclCertSize,
                                                                  byte[] tempCertData,
                                                                  int[] tempCertSize);
    public native static int getTmpKeypairFromCompleteP10(byte[] completeP10Data,
                                                    int[] keyType,int [] isWritePacket,
                                                    byte[] keyInfo,int[] keyInfoLength,
                                                    byte[] extraInfoData, int[] extraInfoLength);
    private native static int asymEncryptWithExCert(byte[] exCert, byte[] plainData,
                                                    byte[] cipherData, int[] cipherSize);
    public native static byte[] generateCompleteP10(byte[] useTmpCert, byte[] retData, int retDataLength);
    private native static byte[] generateP10RequestInfo(int keyType, int useTmpCert, byte[] keyStuff,byte[] extraStuff,
                                                 String subjectDN, boolean forAuthKey);
    private native static int constructP7(byte[] p7cert, byte[] data, int dataLength, int hashAlg,
                                          byte[] tsaUrl, byte[] p7Data, int[] p7Size);

    /**
     * Returns three trimmed byte arrays in fixed order: index 0 from the client buffer, 1 from the
     * server buffer and 2 from the temporary buffer. Any nonzero native result returns null rather
     * than a partial list.
     */
    public static List<byte[]> serverConstructDoubleCert(byte[] p10Data,String ownerName,String islandName) {

        // Each buffer is 4096 bytes and its size slot starts at that capacity; the native call
        // replaces it with the length actually written.
        byte[] clientCertData = new byte[4*1024];
        final int[] clientCertSize =new int[1];
        clientCertSize[0] = clientCertData.length;
        byte[] serverCertData = new byte[4*1024];
        final int[] serverCertSize =new int[1];
        serverCertSize[0] = serverCertData.length;
        byte[] tempCertData = new byte[4*1024];
        final int[] tempCertSize =new int[1];
        tempCertSize[0] = tempCertData.length;
        int ret = serverConstructDoubleCertFromP10Data(p10Data,ownerName,islandName,clientCertData,clientCertSize,
                                               serverCertData,serverCertSize,tempCertData,tempCertSize);
        if(ret!=0)return null;
        List<byte[]> result=new ArrayList<>(3);
        // Copying to exact-length arrays drops the unused tail, e.g. a 1,350-byte result in the
        // 4,096-byte buffer becomes a 1,350-byte array.
        byte[] d1 =new byte[clientCertSize[0]];
        byte[] d2 =new byte[serverCertSize[0]];
        byte[] d3 =new byte[tempCertSize[0]];
        System.arraycopy(clientCertData,0,d1,0,clientCertSize[0]);
        System.arraycopy(serverCertData,0,d2,0,serverCertSize[0]);
        System.arraycopy(tempCertData,0,d3,0,tempCertSize[0]);
        result.add(d1);
        result.add(d2);
        result.add(d3);
        return result;
    }

    /**
     * 从完整的P10数据中获取临时密钥对。
     * @param p10Data p10对象数据
     * @return 一个AuthKey（ReadPacket或者WritePacket对象），失败时返回null
     */
    public static BaseDevice.AuthKey parseTmpKeypair(byte[] p10Data ) {
        // Two 512-byte buffers receive the key info and the extra info; their length slots start
        // at 512 and hold the written lengths afterwards.
        final int[] type =new int[1];
        final int[] isWriteFlag=new int[1];
        final byte[] retInfo1=new byte[512];
        final int[] retInfo1Length=new int[1];
        retInfo1Length[0]=512;
        final byte[] retInfo2 = new byte[512];
        final int[] retInfo2Length = new int[1];
        retInfo2Length[0]=512;

        int ret = getTmpKeypairFromCompleteP10(p10Data,type,isWriteFlag,retInfo1,retInfo1Length,retInfo2,retInfo2Length);
        if(ret!=0)return null;
        BaseDevice.AuthKey authKey = null;
        // A flag of 1 builds a ReadPacket (first buffer to setData, second to setExtra); any other
        // value builds a WritePacket (first to setHeader, second to setBody). Both get the
        // returned type through setKind.
        if(isWriteFlag[0]==1) {
            authKey = new ReadPacket();
            ((ReadPacket)authKey).setKind(type[0]);
            byte[] header = new byte[retInfo1Length[0]];
            System.arraycopy(retInfo1,0,header,0,retInfo1Length[0]);
            ((ReadPacket)authKey).setData(header);
            byte[] body = new byte[retInfo2Length[0]];
            System.arraycopy(retInfo2,0,body,0,retInfo2Length[0]);
            ((ReadPacket)authKey).setExtra(body);
        }else {
            authKey = new WritePacket();
            ((WritePacket)authKey).setKind(type[0]);
            byte[] header = new byte[retInfo1Length[0]];
            System.arraycopy(retInfo1,0,header,0,retInfo1Length[0]);
            ((WritePacket)authKey).setHeader(header);
            byte[] body = new byte[retInfo2Length[0]];
            System.arraycopy(retInfo2,0,body,0,retInfo2Length[0]);
            ((WritePacket)authKey).setBody(body);
        }
        return authKey;
    }

    /**
     * 使用密钥包构建P10证书请求
     * @param key ReadPacket或者WritePacket对象
     * @param commonName 证书持有者名称字符串
     * @param isExchage 密钥用途标志
     * @return P10证书请求数据，key类型不支持时返回null
     */
    public static byte[] generateP10Request(BaseDevice.AuthKey key,String commonName,boolean isExchage){
        // Stays null unless key is a ReadPacket or WritePacket; a null key fails both instanceof
        // checks and also returns null.
        byte[] p10RequestData=null;
        if(key instanceof ReadPacket){
            ReadPacket rp =(ReadPacket)(key);
            // For both packet kinds, getIndex is passed in the native useTmpCert position.
            p10RequestData =generateP10RequestInfo(rp.getType(),rp.getIndex(),rp.getData(),
                     rp.getExtra(),commonName,isExchage);

        }else if(key instanceof WritePacket){
            WritePacket wp=(WritePacket)(key);
            p10RequestData =generateP10RequestInfo(wp.getType(),wp.getIndex(),wp.getHeader(),
                    wp.getBody(),commonName,isExchage);

        }
        return p10RequestData;
    }

    /**
     * 将两个证书数据封装成P7包
     * @param p7CertData 证书数据
     * @param iclCertData 待封装的证书数据
     * @param hashAlg hash算法
     * @param timestampFlag 时间戳标志
     * @param openSptUrl 时间戳服务器地址
     * @return P7数据，失败时返回空数组
     */
    public static byte[] constructP7Data(byte[] p7CertData, byte[] iclCertData,
                                         int hashAlg, int timestampFlag, byte[] openSptUrl) {
        // Capacity is 4096 plus both input lengths, e.g. a 1,200-byte certificate and 800 bytes of
        // data give 6,096 bytes. A null input throws here, before the native call.
        byte[] p7Data = new byte[4*1024+p7CertData.length+iclCertData.length];
        final int[] p7DataSize = new int[1];
        p7DataSize[0] = p7Data.length;
        int ret = constructP7(p7CertData,iclCertData,hashAlg,timestampFlag,openSptUrl,p7Data,p7DataSize);
        // A zero result with a zero size also counts as failure, so callers get an empty array and
        // never null.
        if (ret == 0 && p7DataSize[0]>0) {
            byte[] r = new byte[p7DataSize[0]];
            System.arraycopy(p7Data,0,r,0,p7DataSize[0]);
            return r;
        }
        return new byte[0];
    }
    /**
     * 使用外部证书加密数据
     * @param certData 证书数据
     * @param plainData 准备要加密的数据
     * @param outputStream 加密成功时写入密文
     * @return 加密结果，0表示成功
     */
    public static int asymEncryptToStream(byte[] certData, byte[] plainData, ByteArrayOutputStream outputStream) {
        // Leaves room for 256 bytes beyond the plaintext. The stream receives bytes only when the
        // native result is 0, and the return code is passed through unchanged, so callers must
        // check it.
        byte[] retData = new byte[256+ plainData.length];
        final int[] retSize=new int[1];
        retSize[0]=retData.length;
        int ret = asymEncryptWithExCert(certData,plainData,retData,retSize);
        if(ret==0){
            outputStream.write(retData, 0, retSize[0]);
        }
        return ret;
    }

    /**
     * 根据给定的common name创建subject dn字符串
     */
    public static String buildSubjectDn(String commonName) {
        // Plain concatenation, e.g. "abc" becomes "CN=abc,OU=ExampleOrg,O=ExampleOrg".
        return "CN="+commonName+",OU=ExampleOrg,O=ExampleOrg";
    }
}
