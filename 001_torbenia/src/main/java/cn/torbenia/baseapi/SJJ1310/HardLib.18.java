package cn.torbenia.baseapi.SJJ1310;
import cn.torbenia.duty.ErrorCodes;
import cn.torbenia.duty.drivers.SJJ1310;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.structures.Bytes;

/**
 * Device calls for the SJJ1310 driver. Each method checks its arguments, packs them into one
 * command, exchanges it through comm, and then checks and unpacks the reply.
 */
public class HardLib extends cn.torbenia.baseapi.HardLib {

    /**
     * 对称密钥转加密：将源密钥加密的数据转为目的密钥加密.
     * 
     * @param srcEncFlag
     *            源加密模式，0 时不使用 srcIV，1~3 时 srcIV 不能为NULL
     * @param srcKeyType
     *            源密钥类型
     * @param srcKey
     *            源密钥，int 为密钥索引号（1~2048），String 为密钥串
     * @param srcDeriveFactor
     *            源密钥分散因子，长度为32的倍数且最多8组，若无分散则NULL
     * @param srcSessionKeyFlag
     *            源会话密钥模式（0~5）
     * @param srcSessionKeyFactor
     *            源会话密钥因子，模式1时长度为16，模式2、5时长度为32
     * @param srcPaddingFlag
     *            源填充方式
     * @param srcIV
     *            源初始向量，若无则NULL
     * @param dstEncFlag
     *            目的加密模式，0 时不使用 dstIV，1~3 时 dstIV 不能为NULL
     * @param dstKeyType
     *            目的密钥类型
     * @param dstKey
     *            目的密钥，int 为密钥索引号（1~2048），String 为密钥串
     * @param dstDeriveFactor
     *            目的密钥分散因子，长度为32的倍数且最多8组，若无分散则NULL
     * @param dstSessionKeyFlag
     *            目的会话密钥模式（0~5）
     * @param dstSessionKeyFactor
     *            目的会话密钥因子，模式1时长度为16，模式2、5时长度为32
     * @param dstPaddingFlag
     *            目的填充方式
     * @param dstIV
     *            目的初始向量，若无则NULL
     * @param data
     *            要转加密的数据
     * @return 设备返回的数据
     * @throws TAException 参数无效或设备返回错误时
     */
    public byte[] S5_symmTransformCipher(int srcEncFlag, int srcKeyType, Object srcKey, String srcDeriveFactor,
            int srcSessionKeyFlag, String srcSessionKeyFactor, int srcPaddingFlag, String srcIV, int dstEncFlag,
            int dstKeyType, Object dstKey, String dstDeriveFactor, int dstSessionKeyFlag, String dstSessionKeyFactor,
            int dstPaddingFlag, String dstIV, byte[] data) throws TAException {

        // 判断输入参数
        switch (srcEncFlag) {
            case 0:
                // With mode 0 the IV is replaced by an empty string so that the %s in the command
                // adds nothing, even if the caller passed an IV.
                srcIV = new String();
                break;
            case 1:
            case 2:
            case 3:
                // Modes 1 to 3 need an IV. Its length is not checked here, and it is sent as
                // given.
                if( srcIV==null ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter srcIV <null> Invalid when srcEncFlag=%d", srcEncFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter srcIV <null> Invalid when srcEncFlag=%d",srcEncFlag));
                }
                break;
            default:
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcEncFlag <%d> Invalid.",srcEncFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcEncFlag <%d> Invalid.",srcEncFlag));
        }
        switch (dstEncFlag) {
            case 0:
                // Same rule as srcIV: mode 0 sends no IV bytes at all.
                dstIV = new String();
                break;
            case 1:
            case 2:
            case 3:
                if( dstIV==null ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter dstIV <null> Invalid when dstEncFlag=%d", dstEncFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL,String.format("Value of parameter dstIV <null> Invalid when dstEncFlag=%d",dstEncFlag));
                }
                break;
            default:
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstEncFlag <%d> Invalid.",dstEncFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstEncFlag <%d> Invalid.",dstEncFlag));
        }

        // Key types are checked against the driver's list before packing, and each one is written
        // as three hex digits.
        if( !SJJ1310.KeyType.hasValue(srcKeyType) )
        {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcKeyType <%#X> Invalid.",srcKeyType));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcKeyType <%#X> Invalid.",srcKeyType));
        }
        if( !SJJ1310.KeyType.hasValue(dstKeyType) )
        {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstKeyType <%#X> Invalid.",dstKeyType));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstKeyType <%#X> Invalid.",dstKeyType));
        }

        // These names, not the raw index or Object, are what go into the command string.
        String srcKeyName=null;
        String dstKeyName=null;
        if( srcKey instanceof Integer ) {
            if( ((Integer)srcKey)>2048 || ((Integer)srcKey)<1 ) {
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcKey Invalid, between '1' and '2048'"));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcKey Invalid, between '1' and '2048'"));
            }
            // An index key is sent as a fixed-width name, so index 7 becomes "K0007" and index
            // 2048 becomes "K2048". A String key is passed through exactly as given.
            srcKeyName = String.format("K%04d", ((Integer)srcKey));
        } else if( srcKey instanceof String ) {
            srcKeyName = (String) srcKey;
        } else {
            log.error("Type of parameter srcKey Invalid, 'int' or 'String'.");
            throw new TAException("Type of parameter srcKey Invalid, 'int' or 'String'.");
        }
        if( dstKey instanceof Integer ) {
            if( ((Integer)dstKey)>2048 || ((Integer)dstKey)<1 ) {
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstKey Invalid, between '1' and '2048'"));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstKey Invalid, between '1' and '2048'"));
            }
            dstKeyName = String.format("K%04d", ((Integer)dstKey));
        } else if( dstKey instanceof String ) {
            dstKeyName = (String) dstKey;
        }


        int srcFactorCount=0;
        int dstFactorCount=0;

        if( srcDeriveFactor!=null) {
            // Each derivation factor is 32 characters long, so a 64-character string gives a count
            // of 2. The count goes into the command as two hex digits ahead of the factor string.
            srcFactorCount = srcDeriveFactor.length()/32;
            // The length must be an exact multiple of 32 with at most 8 groups, so up to 256
            // characters. A remainder would shift every field packed after it.
            if( srcDeriveFactor.length()%32!=0 || srcFactorCount>8 ) {
                log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of srcDeriveFactor <%d> Invalid.", srcDeriveFactor.length()));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of srcDeriveFactor <%d> Invalid.", srcDeriveFactor.length()));
            }
        } else {
            // With no derivation, the count stays 0 and an empty string is formatted, so the
            // command carries "00" and nothing else for this field.
            srcDeriveFactor = "";
        }

        if( dstDeriveFactor!=null) {
            dstFactorCount = dstDeriveFactor.length()/32;
            if( dstDeriveFactor.length()%32!=0 || dstFactorCount>8 ) {
                log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of dstDeriveFactor <%d> Invalid.", dstDeriveFactor.length()));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of dstDeriveFactor <%d> Invalid.", dstDeriveFactor.length()));
            }
        } else {
            dstDeriveFactor = "";
        }

        switch (srcSessionKeyFlag) {
            case 0:
                // Modes 0, 3 and 4 take no session key factor. Any value the caller passed is
                // dropped so the command holds nothing for it.
                srcSessionKeyFactor="";
                break;
            case 1:
                if( srcSessionKeyFactor==null) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
                }
                // Mode 1 needs exactly 16 characters, while modes 2 and 5 need exactly 32. A wrong
                // length would shift the fields that follow.
                if( srcSessionKeyFactor.length()!=16 ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
                }
                break;
            case 2:
                if( srcSessionKeyFactor==null) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
                }
                if( srcSessionKeyFactor.length()!=32 ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
                }
                break;
            case 3:
                srcSessionKeyFactor="";
                break;
            case 4:
                srcSessionKeyFactor="";
                break;
            case 5:
                if( srcSessionKeyFactor==null) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter srcSessionKeyFactor <null> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFlag));
                }
                if( srcSessionKeyFactor.length()!=32 ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter srcSessionKeyFactor <%d> Invalid when srcSessionKeyFlag=%d", srcSessionKeyFactor.length(), srcSessionKeyFlag));
                }
                break;
            default:
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcSessionKeyFlag <%d> Invalid.",srcSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcSessionKeyFlag <%d> Invalid.",srcSessionKeyFlag));
        }
        switch (dstSessionKeyFlag) {
            case 0:
                // The target side follows the same rules as the source: modes 0, 3 and 4 send no
                // factor, mode 1 needs 16 characters, and modes 2 and 5 need 32.
                dstSessionKeyFactor="";
                break;
            case 1:
                if( dstSessionKeyFactor==null) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
                }
                if( dstSessionKeyFactor.length()!=16 ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
                }
                break;
            case 2:
                if( dstSessionKeyFactor==null) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
                }
                if( dstSessionKeyFactor.length()!=32 ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
                }
                break;
            case 3:
                dstSessionKeyFactor="";
                break;
            case 4:
                dstSessionKeyFactor="";
                break;
            case 5:
                if( dstSessionKeyFactor==null) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_NULL, String.format("Value of parameter dstSessionKeyFactor <null> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFlag));
                }
                if( dstSessionKeyFactor.length()!=32 ) {
                    log.error(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
                    throw new TAException(ErrorCodes.FRMERR_PARAMETER_LENGTH, String.format("Length of parameter dstSessionKeyFactor <%d> Invalid when dstSessionKeyFlag=%d", dstSessionKeyFactor.length(), dstSessionKeyFlag));
                }
                break;
            default:
                log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstSessionKeyFlag <%d> Invalid.",dstSessionKeyFlag));
                throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstSessionKeyFlag <%d> Invalid.",dstSessionKeyFlag));
        }

        if (srcPaddingFlag < 0 && srcPaddingFlag > 5 && srcPaddingFlag < 10 && srcPaddingFlag > 11) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcPaddingFlag <%d> Invalid.",srcPaddingFlag));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter srcPaddingFlag <%d> Invalid.",srcPaddingFlag));
        }
        if (dstPaddingFlag < 0 && dstPaddingFlag > 5 && dstPaddingFlag < 10 && dstPaddingFlag > 11) {
            log.error(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstPaddingFlag <%d> Invalid.",dstPaddingFlag));
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,String.format("Value of parameter dstPaddingFlag <%d> Invalid.",dstPaddingFlag));
        }

        // 组织数据
        Bytes cmd = SJJ1310.Commands.CommandS5.packageBuffer(
                "%02X%03X%s%02X%s%02X%s%02X%s%02X%03X%s%02X%s%02X%s%02X%s%04X",
                srcEncFlag,
                srcKeyType,
                srcKeyName,
                srcFactorCount,
                srcDeriveFactor,
                srcSessionKeyFlag,
                srcSessionKeyFactor,
                srcPaddingFlag,
                srcIV,
                dstEncFlag,
                dstKeyType,
                dstKeyName,
                dstFactorCount,
                dstDeriveFactor,
                dstSessionKeyFlag,
                dstSessionKeyFactor,
                dstPaddingFlag,
                dstIV,
                data.length
        );

        // The data follows the text header as raw bytes. The header ends with data.length in four
        // hex digits, so 300 bytes become "012C", and the device relies on that count to find
        // where the data ends.
        cmd.writeBytes(data);
        byte[] buff = cmd.getBytes();

        // 通信
        byte[] rtn = this.comm.buffSwap(buff);

        // 校验返回值
        int errno = SJJ1310.Commands.CommandS5.checkResponse(rtn);
        // A nonzero code from the device is turned into a TAException carrying the driver's error
        // code. The sent and received buffers are logged only at debug level.
        if (errno != 0) {
            log.error(SJJ1310.ErrorCodes.getInstance(errno), "Failed.");
            log.debug("Message %s", buff);
            log.debug("Response %s", rtn);
            throw new TAException(SJJ1310.ErrorCodes.getInstance(errno), "Failed.");
        }

        // 解析数据
        Bytes bs = new Bytes(rtn);
        // The first four bytes of the response are skipped before the length field is read;
        // whatever they hold has already been accepted by checkResponse above.
        bs.setOffset(4);
        // The length is read as four characters in base 16. For example, "0010" gives 16, so
        // sixteen bytes of result should follow.
        int length = bs.ReadInteger(4, 16);
        // A negative length means the length field could not be used as a count, so the response
        // is rejected before any data is read.
        if( length < 0 ) {
            log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
            log.debug("Message %s", buff);
            log.debug("Response %s", rtn);
            throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
        }
        // Everything after the length field is taken as the result, so the declared length must
        // match the bytes actually left over.
        byte result[] = bs.ReadByteArray();
        // A mismatch in either direction means the response was cut short or has extra bytes, and
        // it is rejected as a whole.
        if( length != result.length ) {
            log.error(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
            log.debug("Message %s", buff);
            log.debug("Response %s", rtn);
            throw new TAException(ErrorCodes.FRMERR_FAILED, "Response Buffer abnormal.");
        }

        // 返回
        return result;
    }
}
