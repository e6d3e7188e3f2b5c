/*
 * Encrypts and decrypts TLS record payloads in place, either as byte-array ranges or as
 * ByteBuffers, with one JCE Cipher per instance. getInstance builds an instance from a cipher
 * suite, key and IV, or hands back the shared NULL instance, which has no cipher and passes data
 * through. Block ciphers get padding added or checked and stripped, and from TLS 1.1 a random
 * explicit IV block put in front or dropped. On the GCM path each record gets a fresh 12-byte
 * nonce and a 13-byte AAD, the cipher is initialised again, and a sequence counter advances, so
 * calls must come one per record in record order. Stream ciphers go through a plain update.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import ibm.security.internal.spec.GCMParameterSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * One instance serves one direction of a connection, since the constructor fixes the cipher mode
 * once. Non-GCM ciphers are driven only with update, so their chaining state carries over from one
 * record to the next.
 */
final class RecordCipherBox {
  /**
   * Returned for the null suite. With a null cipher and key, encrypt, encryptBuffer, decrypt and
   * decryptBuffer return the input length and leave the bytes as they are.
   */
  static final RecordCipherBox NULL;
  
  /**
   * When null, every hex dump and provider trace in the class is skipped.
   */
  private static final Debug debug;
  
  /**
   * Chooses the record rules: an explicit IV and a GCM sequence counter from TLS 1.1, a strict
   * padding-byte check from TLS 1.0.
   */
  private final ProtocolVersion protocol;
  
  private final Cipher cipher;
  
  private final SecretKey key;
  
  /**
   * Not final because the constructor sets it after init and turns a reported size of 1 into 0.
   * Zero means no padding and no explicit IV.
   */
  private int blockSize;
  
  /**
   * Copied from the suite and read only by hasEnoughData and isBlockMode. It is separate from
   * blockSize.
   */
  private final boolean blockMode;
  
  /**
   * Source of the explicit IV blocks and of the 8-byte explicit GCM nonces.
   */
  private SecureRandom random;
  
  /**
   * On the GCM path its IV bytes are the fixed part of every nonce, so it must be an
   * IvParameterSpec there. Otherwise it is the IV passed to init.
   */
  private AlgorithmParameterSpec paramSpec;
  
  /**
   * Supplies the 8 sequence bytes of each GCM AAD. It is created only for GCM at TLS 1.1 or later.
   */
  private SequenceCounter sequenceCounter;
  
  /**
   * 16 bytes, which matches the 128-bit tag length given to every GCMParameterSpec here.
   */
  static final int GCM_TAG_LENGTH = 16;
  
  /**
   * Shared by all instances and created lazily, with one all-zero IvParameterSpec per IV size.
   */
  private static Hashtable<Integer, IvParameterSpec> ivCache;
  
  /**
   * Log and exception messages are picked from this table by index.
   */
  private static final String[] strings;
  
  static {
    // Each of the 34 entries goes through unscrambleChars and then unscrambleString before the
    // table is published.
    String[] decoded = new String[34];
    decoded[0] = unscrambleString(unscrambleChars(""));
    decoded[1] = unscrambleString(unscrambleChars(""));
    decoded[2] = unscrambleString(unscrambleChars(""));
    decoded[3] = unscrambleString(unscrambleChars(""));
    decoded[4] = unscrambleString(unscrambleChars(""));
    decoded[5] = unscrambleString(unscrambleChars(""));
    decoded[6] = unscrambleString(unscrambleChars(""));
    decoded[7] = unscrambleString(unscrambleChars(""));
    decoded[8] = unscrambleString(unscrambleChars(""));
    decoded[9] = unscrambleString(unscrambleChars(""));
    decoded[10] = unscrambleString(unscrambleChars(""));
    decoded[11] = unscrambleString(unscrambleChars(""));
    decoded[12] = unscrambleString(unscrambleChars(""));
    decoded[13] = unscrambleString(unscrambleChars(""));
    decoded[14] = unscrambleString(unscrambleChars(""));
    decoded[15] = unscrambleString(unscrambleChars(""));
    decoded[16] = unscrambleString(unscrambleChars(""));
    decoded[17] = unscrambleString(unscrambleChars(""));
    decoded[18] = unscrambleString(unscrambleChars(""));
    decoded[19] = unscrambleString(unscrambleChars(""));
    decoded[20] = unscrambleString(unscrambleChars(""));
    decoded[21] = unscrambleString(unscrambleChars(""));
    decoded[22] = unscrambleString(unscrambleChars(""));
    decoded[23] = unscrambleString(unscrambleChars(""));
    decoded[24] = unscrambleString(unscrambleChars(""));
    decoded[25] = unscrambleString(unscrambleChars(""));
    decoded[26] = unscrambleString(unscrambleChars(""));
    decoded[27] = unscrambleString(unscrambleChars(""));
    decoded[28] = unscrambleString(unscrambleChars(""));
    decoded[29] = unscrambleString(unscrambleChars(""));
    decoded[30] = unscrambleString(unscrambleChars(""));
    decoded[31] = unscrambleString(unscrambleChars(""));
    decoded[32] = unscrambleString(unscrambleChars(""));
    decoded[33] = unscrambleString(unscrambleChars(""));
    strings = decoded;
    // Built only after strings is assigned.
    NULL = new RecordCipherBox();
    // The name is produced by the same two helpers. A null result turns debug output off for the
    // life of the class.
    debug = Debug.getInstance(unscrambleString(unscrambleChars("")));
  }
  
  /**
   * Used only for NULL. random, paramSpec and sequenceCounter stay null and blockSize stays 0, so
   * only the null-cipher branches may run on this instance.
   */
  private RecordCipherBox()
  {
    this.protocol = ProtocolVersion.UNKNOWN;
    
    this.cipher = null;
    this.blockMode = false;
    this.key = null;
  }
  
  /**
   * Any failure while setting up the cipher is reported as NoSuchAlgorithmException, so callers
   * handle one checked type.
   */
  private RecordCipherBox(ProtocolVersion protocol, CipherSuite.CipherSuiteSpec suite, SecretKey key, IvParameterSpec iv, SecureRandom random, boolean encrypt)
    throws NoSuchAlgorithmException
  {
    try
    {
      this.protocol = protocol;
      this.cipher = JceSupport.getCipher(suite.transformation);
      this.key = key;
      int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
      
      this.blockMode = suite.blockMode;
      // A caller may pass null and get a default SecureRandom instead.
      if (random == null) {
        random = JceSupport.getSecureRandom();
      }
      this.random = random;
      // Decrypting with TLS 1.1 or later and no IV given starts from a zero IV
      if ((iv == null) && (suite.ivSize != 0) && (mode == Cipher.DECRYPT_MODE) && (protocol.value >= ProtocolVersion.TLS11.value))
      {
        // The zero IV comes from the shared cache, so instances with the same IV size reuse one
        // spec.
        iv = zeroIvSpec(suite.ivSize);
      }
      this.paramSpec = iv;
      // Non-GCM ciphers are initialised once here with the given IV, which may be null, and are
      // never initialised again.
      if (!isGcm(this.cipher)) {
        this.cipher.init(mode, key, iv, random);
        if ((debug != null) && (Debug.isOn(strings[11]))) {
          System.out.println(strings[13] + suite.transformation + strings[10] + this.cipher.getProvider());
        }
      }
      else
      {
        // GCM is initialised again for every record; these parameters only prepare the cipher
        byte[] emptyIv = {};
        byte[] placeholderAad = { 1, 1, 1, 1, 1, 1 };
        GCMParameterSpec gcmSpec = new GCMParameterSpec(128, emptyIv);
        gcmSpec.setAAD(placeholderAad, 0, placeholderAad.length);
        
        this.cipher.init(mode, key, gcmSpec);
      }
      
      // Read after init, because a cipher reports its block size once it is set up.
      this.blockSize = this.cipher.getBlockSize();
      
      // Stream ciphers report a block size of 1
      if (this.blockSize == 1) {
        this.blockSize = 0;
      }
      // Each GCM method reads this counter. GCM below TLS 1.1 therefore leaves nothing for them to
      // read.
      if ((protocol.value >= ProtocolVersion.TLS11.value) && (isGcm(this.cipher))) {
        this.sequenceCounter = new SequenceCounter();
      }
    } catch (NoSuchAlgorithmException noSuchAlgorithm) {
      // Rethrown as it is so the original message and stack stay intact.
      throw noSuchAlgorithm;
    } catch (Exception e) {
      // Other exceptions and initializer errors are wrapped with the suite in the message and the
      // original as cause.
      throw new NoSuchAlgorithmException(strings[12] + suite, e);
    }
    catch (ExceptionInInitializerError e) {
      throw new NoSuchAlgorithmException(strings[12] + suite, e);
    }
  }
  
  /**
   * Checks run in order: a disallowed suite always throws, even the null suite; the null suite
   * then returns the shared NULL; only after that is a real cipher built.
   */
  static RecordCipherBox getInstance(ProtocolVersion protocol, CipherSuite.CipherSuiteSpec suite, SecretKey key, IvParameterSpec iv, SecureRandom random, boolean encrypt) throws NoSuchAlgorithmException
  {
    if (!suite.allowed)
      throw new NoSuchAlgorithmException(strings[8] + suite);
    if (suite == CipherSuite.NULL_SUITE)
      return NULL;
    return new RecordCipherBox(protocol, suite, key, iv, random, encrypt);
  }
  
  /**
   * Returns the cached spec for a size, creating and storing an all-zero one on the first request.
   * For example, two calls with size 16 return the same object.
   */
  private static IvParameterSpec zeroIvSpec(int size)
  {
    if (ivCache == null) {
      ivCache = new Hashtable<>(5);
    }
    IvParameterSpec spec = ivCache.get(Integer.valueOf(size));
    if (spec == null) {
      spec = new IvParameterSpec(new byte[size]);
      ivCache.put(Integer.valueOf(size), spec);
    }
    return spec;
  }
  
  /**
   * Returns the number of bytes now in buf from offset. The caller must leave room after the data
   * for an explicit IV block and up to one block of padding. Non-GCM output is the same length as
   * its padded input.
   */
  int encrypt(byte[] buf, int offset, int length, byte contentType) {
    if (this.cipher == null)
    {
      return length;
    }
    if (isGcm(this.cipher)) {
      return encryptGcm(buf, offset, length, contentType);
    }
    try
    {
      if (this.blockSize != 0) {
        // TLS 1.1 and later put a random explicit IV block in front of the data
        if (this.protocol.value >= ProtocolVersion.TLS11.value) {
          byte[] explicitIv = new byte[this.blockSize];
          this.random.nextBytes(explicitIv);
          // The data is moved right by one block first, then the IV fills the gap. Reversing the
          // order would overwrite the first data block.
          System.arraycopy(buf, offset, buf, offset + explicitIv.length, length);
          System.arraycopy(explicitIv, 0, buf, offset, explicitIv.length);
          
          length += explicitIv.length;
        }
        // Example with block 16 at TLS 1.2: 20 data bytes become 36 with the IV, then 48 after
        // padding with twelve bytes of value 11.
        length = addPadding(buf, offset, length, this.blockSize);
      }
      
      if ((debug != null) && (Debug.isOn(strings[5]))) {
        HexDumpEncoder encoder = new HexDumpEncoder();
        System.out.println(strings[22] + length);
        dumpHexRange(encoder, buf, offset, length);
      }
      
      // Encrypts in place without doFinal, keeping chaining state for the next record. Padded
      // input is a whole number of blocks, so output length should equal input length.
      int encrypted = this.cipher.update(buf, offset, length, buf, offset);
      if (encrypted != length) {
        throw new RuntimeException(strings[3] + this.cipher.getProvider().getName());
      }
      
      return encrypted;
    }
    catch (ShortBufferException e) {
      // A short output buffer is reported as an index error, not as a checked exception.
      throw new ArrayIndexOutOfBoundsException(e.toString());
    }
  }
  
  /**
   * The ByteBuffer form of encrypt works from position to limit. It returns the encrypted length
   * and leaves position and limit at the end of the ciphertext. For a block cipher, capacity must
   * allow the limit to grow by an IV block and padding.
   */
  int encryptBuffer(ByteBuffer buffer, Byte contentType)
  {
    int length = buffer.remaining();
    
    if (this.cipher == null)
    {
      buffer.position(buffer.limit());
      return length;
    }
    if (isGcm(this.cipher)) {
      return encryptGcmBuffer(buffer, contentType.byteValue());
    }
    try {
      int position = buffer.position();
      if (this.blockSize != 0) {
        // TLS 1.1 and later put a random explicit IV block in front of the data
        if (this.protocol.value >= ProtocolVersion.TLS11.value) {
          byte[] explicitIv = new byte[this.blockSize];
          this.random.nextBytes(explicitIv);
          byte[] data;
          int limit = buffer.limit();
          // A heap buffer is shifted inside its backing array, with arrayOffset added. A direct
          // buffer is copied out and written back one block further on.
          if (buffer.hasArray()) {
            int arrayOffset = buffer.arrayOffset();
            data = buffer.array();
            System.arraycopy(data, position + arrayOffset, data, position + arrayOffset + explicitIv.length, limit - position);
            
            buffer.limit(limit + explicitIv.length);
          } else {
            data = new byte[limit - position];
            buffer.get(data, 0, limit - position);
            buffer.position(position + explicitIv.length);
            buffer.limit(limit + explicitIv.length);
            buffer.put(data);
          }
          // The IV is written over the gap at the original position, and position is then restored
          // so padding sees the whole record.
          buffer.position(position);
          buffer.put(explicitIv);
          buffer.position(position);
        }
        // addPaddingBuffer leaves position at the end, so position is reset before encryption.
        length = addPaddingBuffer(buffer, this.blockSize);
        buffer.position(position);
      }
      if ((debug != null) && (Debug.isOn(strings[5]))) {
        HexDumpEncoder encoder = new HexDumpEncoder();
        System.out.println(strings[22] + length);
        dumpHexBuffer(encoder, buffer);
        buffer.position(position);
      }
      
      // A duplicate serves as the input view over the same bytes, so update encrypts in place
      // while both views advance.
      ByteBuffer input = buffer.duplicate();
      int encrypted = this.cipher.update(input, buffer);
      // If the output view did not advance exactly as far as the input view, the in-place
      // encryption would leave bytes misplaced, so the call fails.
      if (buffer.position() != input.position()) {
        throw new RuntimeException(strings[21]);
      }
      if (encrypted != length) {
        throw new RuntimeException(strings[3] + this.cipher.getProvider().getName());
      }
      
      return encrypted;
    }
    catch (ShortBufferException e)
    {
      // Unlike the array form, a short buffer here becomes a RuntimeException with the original as
      // cause.
      RuntimeException wrapped = new RuntimeException(e.toString());
      wrapped.initCause(e);
      throw wrapped;
    }
  }
  
  /**
   * Turns the plaintext from position to limit into explicit nonce, ciphertext and tag, written
   * back from position. The record is 24 bytes longer than the input; for example, 100 bytes
   * become 124, and the limit grows by 24, so capacity must allow that.
   */
  int encryptGcmBuffer(ByteBuffer buffer, byte contentType)
  {
    int position = buffer.position();
    int length = buffer.remaining();
    int limit = buffer.limit();
    
    byte[] explicitNonce = new byte[8];
    this.random.nextBytes(explicitNonce);
    
    // The AAD carries the plaintext length, not the record length.
    byte[] aad = buildAad(this.sequenceCounter.value(), contentType, length);
    
    byte[] nonce = buildNonce(((IvParameterSpec) this.paramSpec).getIV(), explicitNonce);
    
    // Absolute gets copy the plaintext without moving position.
    byte[] plaintext = new byte[limit - position];
    for (int n = 0; n < plaintext.length; n++) {
      plaintext[n] = buffer.get(position + n);
    }
    
    if ((debug != null) && (Debug.isOn(strings[5]))) {
      HexDumpEncoder encoder = new HexDumpEncoder();
      
      System.out.println(strings[17]);
      dumpHex(encoder, nonce);
      
      System.out.println(strings[15]);
      dumpHex(encoder, aad);
      
      System.out.println(strings[20] + length);
      dumpHex(encoder, plaintext);
    }
    
    byte[] ciphertext = new byte[limit - position + GCM_TAG_LENGTH];
    GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
    gcmSpec.setAAD(aad, 0, aad.length);
    try {
      // The key and a new nonce are set for every record, so no nonce is reused under this key
      // unless the random explicit part repeats.
      this.cipher.init(Cipher.ENCRYPT_MODE, this.key, gcmSpec);
      this.cipher.doFinal(plaintext, 0, plaintext.length, ciphertext, 0);
      
      if ((debug != null) && (Debug.isOn(strings[5]))) {
        HexDumpEncoder encoder = new HexDumpEncoder();
        System.out.println(strings[29]);
        dumpHex(encoder, ciphertext);
      }
    }
    catch (Exception e) {
      // Any cipher failure becomes an unchecked exception, and the counter is left unchanged.
      throw new RuntimeException(strings[16] + e.getMessage());
    }
    
    // Record layout: explicit nonce followed by ciphertext and tag
    int recordLength = ciphertext.length + explicitNonce.length;
    byte[] record = new byte[recordLength];
    System.arraycopy(explicitNonce, 0, record, 0, explicitNonce.length);
    System.arraycopy(ciphertext, 0, record, explicitNonce.length, ciphertext.length);
    // The counter advances only after a successful encryption, so the next record uses the next
    // sequence number.
    this.sequenceCounter.next();
    
    // Ends with position and limit both just past the record.
    int end = position + recordLength;
    buffer.limit(end);
    buffer.position(position);
    buffer.put(record, 0, recordLength);
    buffer.position(end);
    
    return recordLength;
  }
  
  /**
   * Decrypts in place and returns the plaintext length, after the padding and, from TLS 1.1, the
   * IV block are removed. tagLength is the smallest number of bytes that must remain once the
   * padding is gone.
   */
  int decrypt(byte[] buf, int offset, int length, int tagLength, byte contentType) throws BadPaddingException {
    if (this.cipher == null)
    {
      return length;
    }
    if (isGcm(this.cipher)) {
      return decryptGcm(buf, offset, length, contentType);
    }
    try
    {
      // The same in-place update as in encrypt. Input that is not whole blocks gives a length
      // mismatch, which throws.
      int decrypted = this.cipher.update(buf, offset, length, buf, offset);
      if (decrypted != length) {
        throw new RuntimeException(strings[3] + this.cipher.getProvider().getName());
      }
      
      if ((debug != null) && (Debug.isOn(strings[5]))) {
        dumpHexRange(new HexDumpEncoder(), buf, offset, decrypted);
      }
      if (this.blockSize != 0) {
        // Example: 48 decrypted bytes ending in 11 lose 12 bytes, giving 36. Dropping the 16-byte
        // IV then leaves 20.
        decrypted = removePadding(buf, offset, decrypted, tagLength, this.blockSize, this.protocol);
        
        // TLS 1.1 and later: drop the explicit IV block
        if (this.protocol.value >= ProtocolVersion.TLS11.value)
        {
          // This check comes before the copy, because fewer than one block left would give the
          // arraycopy a negative length.
          if (decrypted < this.blockSize) {
            throw new BadPaddingException(strings[4]);
          }
          
          // Moves the data left over the IV block so the plaintext starts at offset.
          System.arraycopy(buf, offset + this.blockSize, buf, offset, decrypted - this.blockSize);
          decrypted -= this.blockSize;
        }
      }
      return decrypted;
    }
    catch (ShortBufferException e) {
      throw new ArrayIndexOutOfBoundsException(e.toString());
    }
  }
  
  /**
   * The ByteBuffer form of decrypt. It returns the plaintext length and leaves position and limit
   * at the end of the plaintext, after padding and the IV block are removed.
   */
  int decryptBuffer(ByteBuffer buffer, int tagLength, byte contentType)
    throws BadPaddingException
  {
    int length = buffer.remaining();
    
    if (this.cipher == null)
    {
      buffer.position(buffer.limit());
      return length;
    }
    if (isGcm(this.cipher)) {
      return decryptGcmBuffer(buffer, contentType);
    }
    try {
      int position = buffer.position();
      
      ByteBuffer input = buffer.duplicate();
      // update advances buffer to its limit. Later steps therefore reset position to the saved
      // start.
      int decrypted = this.cipher.update(input, buffer);
      if (decrypted != length) {
        throw new RuntimeException(strings[3] + this.cipher.getProvider().getName());
      }
      
      if ((debug != null) && (Debug.isOn(strings[5])))
        try {
          HexDumpEncoder encoder = new HexDumpEncoder();
          System.out.println(strings[6] + decrypted);
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          // The dump reads a duplicate starting at the record start, so buffer's position is not
          // moved.
          encoder.encodeBuffer(buffer.duplicate().position(position), out);
          
          System.out.println(out.toString(strings[7]));
        } catch (IOException e) {}
      if (this.blockSize != 0) {
        buffer.position(position);
        
        // On return the limit marks the end of the content, just before the padding.
        decrypted = removePaddingBuffer(buffer, tagLength, this.blockSize, this.protocol);
        
        // TLS 1.1 and later: drop the explicit IV block
        if (this.protocol.value >= ProtocolVersion.TLS11.value)
        {
          if (decrypted < this.blockSize) {
            throw new BadPaddingException(strings[4]);
          }
          
          byte[] data;
          int limit = buffer.limit();
          
          // The same two-way split as in encryptBuffer, now moving data left by one block to drop
          // the IV.
          if (buffer.hasArray()) {
            int arrayOffset = buffer.arrayOffset();
            data = buffer.array();
            System.arraycopy(data, position + arrayOffset + this.blockSize, data, position + arrayOffset, limit - position - this.blockSize);
            
            buffer.limit(limit - this.blockSize);
          } else {
            data = new byte[limit - position - this.blockSize];
            buffer.position(position + this.blockSize);
            buffer.get(data);
            buffer.position(position);
            buffer.put(data);
            buffer.limit(limit - this.blockSize);
          }
          // Position is left equal to the new limit, just past the plaintext.
          buffer.position(buffer.limit());
          decrypted -= this.blockSize;
        }
      }
      
      return decrypted;
    }
    catch (ShortBufferException e)
    {
      RuntimeException wrapped = new RuntimeException(e.toString());
      wrapped.initCause(e);
      throw wrapped;
    }
  }
  
  /**
   * Rounds length plus the mandatory length byte up to a multiple of blockSize. Every pad byte,
   * the last included, holds padCount minus 1. Example with block 16: 15 bytes become 16 with one
   * byte of 0, and 16 bytes become 32 with sixteen bytes of 15.
   */
  private static int addPadding(byte[] buf, int offset, int length, int blockSize)
  {
    int newLength = length + 1;
    
    if (newLength % blockSize != 0) {
      newLength += (blockSize - 1);
      newLength -= newLength % blockSize;
    }
    byte padCount = (byte)(newLength - length);
    
    // The room check comes before any pad byte is written, so a short buffer leaves buf unchanged
    // and throws.
    if (buf.length < newLength + offset) {
      throw new IllegalArgumentException(strings[9]);
    }
    
    int index = offset + length;
    for (int n = 0; n < padCount; n++) {
      buf[(index++)] = ((byte)(padCount - 1));
    }
    return newLength;
  }
  
  /**
   * Same rounding as addPadding, applied to position through limit. It raises the limit to fit the
   * padding, which fails if capacity is too small.
   */
  private static int addPaddingBuffer(ByteBuffer buffer, int blockSize)
  {
    int length = buffer.remaining();
    int position = buffer.position();
    
    int newLength = length + 1;
    
    if (newLength % blockSize != 0) {
      newLength += (blockSize - 1);
      newLength -= newLength % blockSize;
    }
    byte padCount = (byte)(newLength - length);
    
    buffer.limit(newLength + position);
    
    int index = position + length;
    for (int n = 0; n < padCount; n++) {
      buffer.put(index++, (byte)(padCount - 1));
    }
    // Position and limit both end just past the padding, and the caller resets position.
    buffer.position(index);
    buffer.limit(index);
    
    return newLength;
  }
  
  // Returns { bytes differing from value, bytes equal to value }, always scanning at least 257 bytes
  private static int[] countByteMatches(byte[] buf, int offset, int length, byte value)
  {
    // An empty range would never advance the count, so it is refused.
    if (length <= 0) {
      throw new RuntimeException(strings[32]);
    }
    
    int[] counts = { 0, 0 };
    int checked = 0;
    // The range is scanned again and again until 257 bytes are counted. For length 3 that is 85
    // full passes plus 2 bytes, so counts sum to 257, and counts[0] is 0 only if every byte in the
    // range equals value.
    while (checked <= 256) {
      for (int n = 0; (n < length) && (checked <= 256); n++, checked++) {
        if (buf[offset + n] != value) {
          counts[0]++;
        } else {
          counts[1]++;
        }
      }
    }
    return counts;
  }
  
  // Returns { bytes differing from value, bytes equal to value }, always scanning at least 257 bytes
  private static int[] countByteMatchesBuffer(ByteBuffer buffer, byte value) {
    // An empty remainder could never reach 257 checks, so it throws.
    if (!buffer.hasRemaining()) {
      throw new RuntimeException(strings[14]);
    }
    
    int[] counts = { 0, 0 };
    // mark and reset make every pass restart at the position the buffer had on entry.
    buffer.mark();
    int checked = 0;
    while (checked <= 256) {
      for (; (buffer.hasRemaining()) && (checked <= 256); checked++) {
        if (buffer.get() != value) {
          counts[0]++;
        } else {
          counts[1]++;
        }
      }
      buffer.reset();
    }
    return counts;
  }
  
  private static int removePadding(byte[] buf, int offset, int length, int tagLength, int blockSize, ProtocolVersion protocol)
    throws BadPaddingException
  {
    // The last decrypted byte gives the padding length, and that byte plus padLength bytes before
    // it are removed.
    int padLength = buf[offset + length - 1] & 0xFF;
    int newLength = length - (padLength + 1);
    // The range is scanned before throwing, so a rejected record does about the same scanning work
    // as an accepted one; the counts are discarded.
    if (newLength - tagLength < 0) {
      countByteMatches(buf, offset, length, (byte)(padLength & 0xFF));
      
      throw new BadPaddingException(strings[1] + padLength);
    }
    // Scans the padLength+1 bytes from newLength, length byte included.
    int[] counts = countByteMatches(buf, offset + newLength, padLength + 1, (byte)(padLength & 0xFF));
    
    // From TLS 1.0 every pad byte must equal the length. Below that, only padLength above
    // blockSize is rejected, and the pad contents are not checked.
    if (protocol.value >= ProtocolVersion.TLS10.value) {
      if (counts[0] != 0) {
        throw new BadPaddingException(strings[2]);
      }
    } else if (padLength > blockSize)
    {
      throw new BadPaddingException(strings[0]);
    }
    
    return newLength;
  }
  
  /**
   * Gives the padded size without writing anything. Example: 20 with block 16 gives 32. It does
   * not count an explicit IV, and stream ciphers return length unchanged.
   */
  int paddedLength(int length)
  {
    int newLength;
    if (this.blockSize != 0) {
      newLength = length + 1;
      
      if (newLength % this.blockSize != 0) {
        newLength += (this.blockSize - 1);
        newLength -= newLength % this.blockSize;
      }
    }
    else
    {
      newLength = length;
    }
    return newLength;
  }
  
  /**
   * Same checks as removePadding, reading from position to limit, with absolute gets and
   * duplicates so the scans do not disturb buffer.
   */
  private static int removePaddingBuffer(ByteBuffer buffer, int tagLength, int blockSize, ProtocolVersion protocol)
    throws BadPaddingException
  {
    int length = buffer.remaining();
    int position = buffer.position();
    int padLength = buffer.get(position + length - 1) & 0xFF;
    int newLength = length - (padLength + 1);
    if (newLength - tagLength < 0) {
      countByteMatchesBuffer(buffer.duplicate(), (byte)(padLength & 0xFF));
      
      throw new BadPaddingException(strings[1] + padLength);
    }
    
    int[] counts = countByteMatchesBuffer(buffer.duplicate().position(position + newLength), (byte)(padLength & 0xFF));
    
    if (protocol.value >= ProtocolVersion.TLS10.value) {
      if (counts[0] != 0) {
        throw new BadPaddingException(strings[2]);
      }
    } else if (padLength > blockSize)
    {
      throw new BadPaddingException(strings[0]);
    }
    
    // Trims the buffer to the content before the padding, leaving position at that end.
    buffer.position(position + newLength);
    buffer.limit(position + newLength);
    
    return newLength;
  }
  
  /**
   * Any exception from doFinal turns into a null result, so callers must check for null.
   */
  byte[] finish(byte[] data)
  {
    try {
      return this.cipher.doFinal(data);
    } catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Both steps swallow all exceptions, so release never throws, and it does nothing on NULL, where
   * cipher and key are null.
   */
  void release() {
    try {
      if (this.cipher != null) {
        // doFinal finishes the cipher and clears any leftover state; its output is discarded.
        this.cipher.doFinal();
      }
    } catch (Exception e) {}
    try {
      // Only a P11Key is handled here; other keys are left alone. rm is called on it, with a trace
      // when debug is on.
      if ((this.key != null) && ((this.key instanceof P11Key))) {
        if ((debug != null) && (Debug.isOn(strings[11]))) {
          System.out.println(strings[31]);
        }
        ((P11Key)this.key).rm();
      }
    } catch (Exception e) {}
  }
  
  boolean isBlockMode() {
    return this.blockMode;
  }
  
  boolean isNull() {
    return this.cipher == null;
  }
  
  /**
   * Checks whether a received fragment is long enough to decrypt. Example with block 16 and
   * tagLength 20: the minimum is 21, plus 16 at TLS 1.1, giving 37, so 48 passes and 32 fails, as
   * does any length that is not a multiple of 16.
   */
  boolean hasEnoughData(int tagLength, int fragmentLength)
  {
    int minLength = 0;
    if (!this.blockMode) {
      return fragmentLength >= tagLength;
    }
    
    if (fragmentLength % this.blockSize != 0) {
      return false;
    }
    
    // At least tagLength plus the length byte must remain, and never less than one full block.
    if (tagLength + 1 >= this.blockSize) {
      minLength = tagLength + 1;
    } else {
      minLength = this.blockSize;
    }
    if (this.protocol.value >= ProtocolVersion.TLS11.value) {
      minLength += this.blockSize;
    }
    
    return fragmentLength >= minLength;
  }
  
  /**
   * Array form of GCM encryption. It writes explicit nonce, ciphertext and tag over buf from
   * offset and returns length + 24, so buf needs 24 spare bytes after the data. Example: 100 bytes
   * give 124.
   */
  private int encryptGcm(byte[] buf, int offset, int length, byte contentType)
  {
    byte[] plaintext = new byte[length];
    System.arraycopy(buf, offset, plaintext, 0, length);
    
    byte[] explicitNonce = new byte[8];
    this.random.nextBytes(explicitNonce);
    
    byte[] aad = buildAad(this.sequenceCounter.value(), contentType, length);
    
    byte[] nonce = buildNonce(((IvParameterSpec) this.paramSpec).getIV(), explicitNonce);
    
    if ((debug != null) && (Debug.isOn(strings[5]))) {
      HexDumpEncoder encoder = new HexDumpEncoder();
      
      System.out.println(strings[17]);
      dumpHex(encoder, nonce);
      
      System.out.println(strings[15]);
      dumpHex(encoder, aad);
      
      System.out.println(strings[20] + length);
      dumpHex(encoder, plaintext);
    }
    
    // Room for the plaintext plus the 16-byte tag that doFinal adds.
    byte[] ciphertext = new byte[length + GCM_TAG_LENGTH];
    GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
    gcmSpec.setAAD(aad, 0, aad.length);
    try {
      this.cipher.init(Cipher.ENCRYPT_MODE, this.key, gcmSpec);
      
      if ((debug != null) && (Debug.isOn(strings[11]))) {
        System.out.println(strings[13] + this.cipher.getAlgorithm() + strings[10] + this.cipher.getProvider());
      }
      this.cipher.doFinal(plaintext, 0, length, ciphertext, 0);
    }
    catch (Exception e) {
      throw new RuntimeException(strings[16] + e.getMessage());
    }
    
    // Record layout: explicit nonce followed by ciphertext and tag
    int recordLength = length + GCM_TAG_LENGTH + explicitNonce.length;
    byte[] record = new byte[recordLength];
    System.arraycopy(explicitNonce, 0, record, 0, explicitNonce.length);
    System.arraycopy(ciphertext, 0, record, explicitNonce.length, ciphertext.length);
    
    // The plaintext was copied out first, so overwriting it here is safe.
    System.arraycopy(record, 0, buf, offset, record.length);
    if ((debug != null) && (Debug.isOn(strings[5]))) {
      HexDumpEncoder encoder = new HexDumpEncoder();
      System.out.println(strings[18] + ciphertext.length);
      dumpHex(encoder, ciphertext);
    }
    // Advances only after success, like the buffer form.
    this.sequenceCounter.next();
    return recordLength;
  }
  
  /**
   * Reads nonce and ciphertext by absolute gets, then writes the plaintext over the start of the
   * record. Position ends after the plaintext, with the limit cut to match.
   */
  private int decryptGcmBuffer(ByteBuffer buffer, byte contentType)
  {
    int position = buffer.position();
    int limit = buffer.limit();
    
    // Fewer than 24 bytes cannot hold the explicit nonce and tag, so it throws an unchecked
    // exception. The array form throws BadPaddingException instead.
    if (limit - position < 8 + GCM_TAG_LENGTH) {
      throw new RuntimeException(strings[4]);
    }
    
    byte[] explicitNonce = new byte[8];
    for (int n = 0; n < 8; n++) {
      explicitNonce[n] = buffer.get(position + n);
    }
    
    byte[] nonce = buildNonce(((IvParameterSpec) this.paramSpec).getIV(), explicitNonce);
    
    // Example: a 124-byte record gives 100 plaintext bytes, and the AAD uses 100.
    int length = limit - position - explicitNonce.length - GCM_TAG_LENGTH;
    byte[] aad = buildAad(this.sequenceCounter.value(), contentType, length);
    
    byte[] ciphertext = new byte[length + GCM_TAG_LENGTH];
    
    byte[] plaintext = new byte[length];
    for (int n = 0; n < length + GCM_TAG_LENGTH; n++) {
      ciphertext[n] = buffer.get(position + 8 + n);
    }
    
    try
    {
      GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
      
      gcmSpec.setAAD(aad, 0, aad.length);
      
      this.cipher.init(Cipher.DECRYPT_MODE, this.key, gcmSpec);
      
      if ((debug != null) && (Debug.isOn(strings[11]))) {
        System.out.println(strings[13] + this.cipher.getAlgorithm() + strings[10] + this.cipher.getProvider());
      }
      this.cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
    }
    catch (Exception e) {
      throw new RuntimeException(strings[25] + e.getMessage());
    }
    
    if ((debug != null) && (Debug.isOn(strings[5]))) {
      HexDumpEncoder encoder = new HexDumpEncoder();
      
      System.out.println(strings[27]);
      dumpHex(encoder, nonce);
      
      System.out.println(strings[26]);
      dumpHex(encoder, aad);
      
      System.out.println(strings[24] + plaintext.length);
      dumpHex(encoder, plaintext);
    }
    
    // The relative put starts at the untouched position, which is the first nonce byte.
    buffer.put(plaintext, 0, length);
    buffer.limit(position + length);
    
    // Skipped when authentication fails, because the exception above exits first.
    this.sequenceCounter.next();
    return length;
  }
  
  /**
   * Array form of GCM decryption. It returns length minus 24 and leaves the plaintext at offset. A
   * failed tag check throws before buf is changed or the counter moves.
   */
  private int decryptGcm(byte[] buf, int offset, int length, byte contentType)
    throws BadPaddingException
  {
    // A record shorter than 24 bytes cannot hold nonce and tag, so it is refused before any copy.
    if (length < 8 + GCM_TAG_LENGTH) {
      throw new BadPaddingException(strings[4]);
    }
    
    byte[] record = new byte[length];
    System.arraycopy(buf, offset, record, 0, length);
    
    byte[] explicitNonce = new byte[8];
    System.arraycopy(record, 0, explicitNonce, 0, explicitNonce.length);
    
    byte[] nonce = buildNonce(((IvParameterSpec) this.paramSpec).getIV(), explicitNonce);
    
    byte[] ciphertext = new byte[record.length - explicitNonce.length];
    System.arraycopy(record, explicitNonce.length, ciphertext, 0, ciphertext.length);
    
    // The AAD length is the plaintext length, to match what the sender used.
    byte[] aad = buildAad(this.sequenceCounter.value(), contentType, ciphertext.length - GCM_TAG_LENGTH);
    
    byte[] plaintext = new byte[ciphertext.length - GCM_TAG_LENGTH];
    
    if ((debug != null) && (Debug.isOn(strings[5]))) {
      HexDumpEncoder encoder = new HexDumpEncoder();
      
      System.out.println(strings[27]);
      dumpHex(encoder, nonce);
      
      System.out.println(strings[26]);
      dumpHex(encoder, aad);
      
      System.out.println(strings[28] + ciphertext.length);
      dumpHex(encoder, ciphertext);
    }
    try
    {
      GCMParameterSpec gcmSpec = new GCMParameterSpec(128, nonce);
      
      gcmSpec.setAAD(aad, 0, aad.length);
      
      this.cipher.init(Cipher.DECRYPT_MODE, this.key, gcmSpec);
      
      if ((debug != null) && (Debug.isOn(strings[11]))) {
        System.out.println(strings[13] + this.cipher.getAlgorithm() + strings[10] + this.cipher.getProvider());
      }
      this.cipher.doFinal(ciphertext, 0, ciphertext.length, plaintext, 0);
    }
    catch (Exception e) {
      throw new RuntimeException(strings[25] + e.getMessage());
    }
    
    if ((debug != null) && (Debug.isOn(strings[5]))) {
      HexDumpEncoder encoder = new HexDumpEncoder();
      System.out.println(strings[24] + plaintext.length);
      dumpHex(encoder, plaintext);
    }
    
    // Equal to plaintext.length; for example, 124 gives 100.
    int plaintextLength = length - 8 - GCM_TAG_LENGTH;
    
    System.arraycopy(plaintext, 0, buf, offset, plaintext.length);
    this.sequenceCounter.next();
    return plaintextLength;
  }
  
  /**
   * Compares the algorithm name, ignoring case, with entry 33 of the string table. The result
   * routes every call to the per-record GCM methods or to the plain update path.
   */
  private boolean isGcm(Cipher candidate)
  {
    if (candidate.getAlgorithm().equalsIgnoreCase(strings[33])) {
      return true;
    }
    return false;
  }
  
  // 13-byte AAD: sequence number, content type, protocol version, length
  private byte[] buildAad(byte[] sequence, byte contentType, int length)
  {
    // The first 8 bytes come from the sequence value. A longer array would overflow into the type
    // byte, and a shorter one leaves zeros.
    byte[] aad = new byte[13];
    System.arraycopy(sequence, 0, aad, 0, sequence.length);
    aad[8] = contentType;
    aad[9] = this.protocol.major;
    aad[10] = this.protocol.minor;
    
    // Big-endian 16-bit length. Example: 300 gives 0x01 and 0x2C; bits above 16 are dropped.
    aad[(aad.length - 2)] = ((byte)(length >> 8));
    aad[(aad.length - 1)] = ((byte)length);
    
    return aad;
  }
  
  // 12-byte nonce: implicit IV followed by the 8-byte explicit nonce
  private byte[] buildNonce(byte[] fixedIv, byte[] explicitNonce)
  {
    // The fixed IV fills the front and the 8 explicit bytes follow. With a 4-byte fixed IV the 12
    // bytes are filled exactly. A longer one makes the copy throw, and a shorter one leaves
    // trailing zeros.
    byte[] nonce = new byte[12];
    int fixedLength = fixedIv.length;
    System.arraycopy(fixedIv, 0, nonce, 0, fixedLength);
    System.arraycopy(explicitNonce, 0, nonce, fixedLength, 8);
    return nonce;
  }
  
  /**
   * Prints a placeholder line for null, otherwise the hex dump. An IOException skips the print.
   */
  private static void dumpHex(HexDumpEncoder encoder, byte[] data)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (data == null) {
      System.out.println(strings[30]);
    } else
      try {
        encoder.encodeBuffer(data, out);
        System.out.println(out.toString(strings[7]));
        out.reset(); } catch (IOException e) {}
  }
  
  /**
   * Copies the range first because dumpHex takes a whole array.
   */
  private static void dumpHexRange(HexDumpEncoder encoder, byte[] data, int offset, int length)
  {
    byte[] range = new byte[length];
    System.arraycopy(data, offset, range, 0, length);
    dumpHex(encoder, range);
  }
  
  /**
   * The empty check looks at limit, not remaining. The encoder reads the buffer from its current
   * position.
   */
  private static void dumpHexBuffer(HexDumpEncoder encoder, ByteBuffer buffer) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (buffer.limit() == 0) {
      System.out.println(strings[30]);
    } else
      try {
        encoder.encodeBuffer(buffer, out);
        System.out.println(out.toString(strings[7]));
        out.reset(); } catch (IOException e) {}
  }
  
  // XORs the only character of a one-character string; longer strings pass through unchanged
  private static char[] unscrambleChars(String scrambled) {
    // The loop body runs once: any length other than 1 returns at once.
    char[] chars = scrambled.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x11;
    return chars;
  }
  
  // XORs every character with a repeating five-value mask
  private static String unscrambleString(char[] chars) {
    int length = chars.length;
    int index = 0;
    while (index < length) {
      int mask;
      switch (index % 5) {
        case 0:
          mask = 38;
          break;
        case 1:
          mask = 6;
          break;
        case 2:
          mask = 43;
          break;
        case 3:
          mask = 67;
          break;
        default:
          mask = 17;
          break;
      }
      chars[index] ^= mask;
      index++;
    }
    // Interning makes equal results share one String object.
    return new String(chars).intern();
  }
}
