/*
 * Packs a Java value into a byte buffer tagged with a domain id and type id, and unpacks it again
 * by dispatching on those ids. setData first tries the AnyBuffer auto-packer, then handles byte
 * arrays and nested Any values, and sends everything else to the add* methods, which walk
 * TypeDescriptor field lists recursively. getData rewinds the buffer and sends the stored ids to
 * the get* methods, which read fields back in the order the add* methods wrote them. Both
 * directions use m_buf as a moving cursor, so every reader must consume exactly the bytes its
 * writer produced.
 */
package com.lanbeto.platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;

public final class Any {
	/**
	 * Packed bytes, replaced whole by setData and the private set, and read sequentially from the
	 * start after getData rewinds it.
	 */
	private AnyBuffer m_buf;
	/**
	 * Together with m_typeId, says how m_buf is encoded; DSE_DOMID_NONE marks an empty Any, for
	 * which get returns null.
	 */
	private int m_domainId;
	private int m_typeId;

	/**
	 * No buffer is allocated here, so getData has to return on the NONE domain before it touches
	 * m_buf.
	 */
	public Any() {
		m_domainId = TypeDescriptor.DSE_DOMID_NONE;
		m_typeId = TypeDescriptor.DSE_TYPEID_NONE;
	}

	public Any(Object obj) throws DataError {
		setData(obj);
	}

	/**
	 * Replaces the contents: setData starts a new buffer rather than appending to the old one.
	 */
	public void set(Object obj) throws DataError {
		setData(obj);
	}

	/**
	 * Each call decodes a fresh object, and because getData rewinds first, repeated calls return
	 * equal values instead of advancing.
	 */
	public Object get() throws DataError {
		return getData();
	}

	/**
	 * The typed readers unbox the decoded object, so a different stored type raises
	 * ClassCastException and an empty Any raises NullPointerException.
	 */
	public boolean readBoolean() {
		return (Boolean)get();
	}

	public byte readByte() {
		return (Byte)get();
	}

	public char readChar() {
		return (Character)get();
	}

	public short readShort() {
		return (Short)get();
	}

	public int readInt() {
		return (Integer)get();
	}

	public long readLong() {
		return (Long)get();
	}

	public float readFloat() {
		return (Float)get();
	}

	public double readDouble() {
		return (Double)get();
	}

	public Object readObject() {
		return get();
	}

	/**
	 * Rebuilds an Any from raw ids and bytes without re-encoding, so the bytes must already be in
	 * the layout the ids describe.
	 */
	private Any(int domainId, int typeId, byte[] data) {
		set(domainId, typeId, data);
	}

	private void set(int domainId, int typeId, byte[] data) {
		m_domainId = domainId;
		m_typeId = typeId;
		m_buf = new AnyBuffer(data);
	}

	// unAutoBox is only used by the getUnionData function to discover
	// the class of the union field to allow invocation of the union
	// field setter.  Complex types such as enums and structs are
	// passed as their own class.
	// Only primitives that are auto-boxed (like int and float) need
	// to be explicitly handled.

	private static Class<?> unAutoBox(Object obj) {
		// getDeclaredMethod matches parameter types exactly, so a setter declared with an int
		// parameter is found only through int.class, not Integer.class.
		if (obj instanceof Integer)
			return int.class;
		else if (obj instanceof Long)
			return long.class;
		else if (obj instanceof Short)
			return short.class;
		else if (obj instanceof Character)
			return char.class;
		else if (obj instanceof Float)
			return float.class;
		else if (obj instanceof Double)
			return double.class;
		else if (obj instanceof Boolean)
			return boolean.class;
		else if (obj instanceof Byte)
			return byte.class;
		// Everything else, including enums, structs and arrays, is looked up by its runtime class;
		// a null obj throws NullPointerException here.
		return obj.getClass();
	}

	/**
	 * wrapper must decode to a byte array or the cast fails; a null or empty array yields null
	 * without deserializing.
	 */
	static Object deserializeAny(Any wrapper) {
		byte[] byteArr = (byte[])wrapper.get();
		if (byteArr == null || byteArr.length == 0)
			return null;
		return deserializeObject(byteArr);
	}

	/**
	 * Uses standard Java serialization; DataError is thrown here without being declared, so IO
	 * failures reach callers unchecked.
	 */
	static byte[] serializeObject(Object obj) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
		} catch (IOException ex) {
			throw new DataError("Error packing serialized data.", ex);
		}
		return bos.toByteArray();
	}

	/**
	 * Native hook that turns a reference of ReferenceSize bytes read from the buffer into a live
	 * object, used for object references and managed types.
	 */
	static native Object _attachObject(byte[] ref);

	/**
	 * Both failure kinds become DataError so callers see a single exception type.
	 */
	private static Object deserializeObject(byte[] byteArr) {
		ByteArrayInputStream bis = new ByteArrayInputStream(byteArr);
		try {
			ObjectInputStream ois = new ObjectInputStream(bis);
			return ois.readObject();
		} catch (ClassNotFoundException ex) {
			throw new DataError("Error unpacking serialized data.", ex);
		} catch (IOException ex) {
			throw new DataError("Error unpacking serialized data.", ex);
		}
	}

	/**
	 * Searches cl and then each superclass, so inherited fields are found; returns null when no
	 * class in the chain declares fname.
	 */
	private static Field getDeclaredField(Class<?> cl, String fname) {
		while (cl != null) {
			try {
				return cl.getDeclaredField(fname);
			} catch (NoSuchFieldException ex) {
				cl = cl.getSuperclass();
			}
		}
		return null;
	}

	/**
	 * Width of the zero filler for a null field whose type is not a system type, chosen by the
	 * species of that type.
	 */
	private static int getNullComplexLength(TypeDescriptor.FieldDescriptor fd) {
		int size = 0;
		TypeDescriptor desc =
			TypeDescriptor.getDescriptor(fd.m_domainId, fd.m_typeId);

		if (desc.m_species == TypeDescriptor.SpeciesEnum) {
			// enums are written out as one 4-byte integer
			size += 4;
		} else if (desc.m_species == TypeDescriptor.SpeciesStruct) {
			// structs are written out as a series of integer(s) for the isSet bits
			// followed by the structure fields
			for (TypeDescriptor.FieldDescriptor fdNested: desc.m_fields) {
				// Only the isSet words are counted, because all-zero bits mark every field absent
				// and the reader then reads no fields; for example, two _isSetBits fields give 8
				// bytes.
				if (fdNested.m_name.startsWith("_isSetBits")) {
					size += 4;
				}
			}
		} else if (desc.m_species == TypeDescriptor.SpeciesSerializable) {
			// Sixteen zero bytes match the nested-Any framing that getComplexData reads for
			// serializables: an 8-byte length of zero plus two zero ids.
			size += 16;
		} else if (desc.m_species == TypeDescriptor.SpeciesEntity ||
			   desc.m_species == TypeDescriptor.SpeciesExtentlessEntity) {
			// Entities are stored as a reference, which getData reads back through _attachObject.
			size += TypeDescriptor.ReferenceSize;
		} else {
			// A union has no null encoding because the reader always reads a discriminator and
			// then the field it selects, so a null union is rejected.
			assert (desc.m_species == TypeDescriptor.SpeciesUnion);
			throw new DataError("Illegal null union " +
					    desc.m_className);
		}
		return size;
	}

	// Number of zero bytes written in place of a null field of the given type.

	private static int getNullLength(TypeDescriptor.FieldDescriptor fd) {
		int size = 0;
		if (fd.m_domainId == TypeDescriptor.DSE_DOMID_SYS) {
			switch (fd.m_typeId) {
			// A datetime is one 8-byte long; a string is an 8-byte length, so zero filler reads
			// back as an empty string.
			case TypeDescriptor.DSE_TYPEID_DATETIME:
			case TypeDescriptor.OS_TYPEID_STRING:
				size = 8;
				break;
			case TypeDescriptor.DSE_TYPEID_OBJREF:
				size = TypeDescriptor.ReferenceSize;
				break;
			// Null Any: zero length followed by zero type and domain ids, the header addAnyData
			// writes.
			case TypeDescriptor.OS_TYPEID_ANY:
				size = 16;
				break;
			// Other system types leave size at zero, which the assert below catches when
			// assertions are enabled.
			default:
				break;
			}
		} else {
			size = getNullComplexLength(fd);
		}
		assert (size > 0);
		return size;
	}

	/**
	 * Auto-packable values go through putObject, nested Any values get a length header, and
	 * anything else is encoded from the descriptor of the field's declared type fd, not from obj's
	 * runtime class.
	 */
	private void addData(Object obj, TypeDescriptor.FieldDescriptor fd) {
		if (m_buf.putObject(obj))
			return;

		if (obj instanceof Any) {
			addAnyData(obj);
		} else {
			TypeDescriptor desc =
				TypeDescriptor.getDescriptor(fd.m_domainId, fd.m_typeId);
			addComplexData(obj, desc);
		}
	}

	/**
	 * Writes zero bytes so that sequence and array readers, which decode every element, still find
	 * a value of the right width.
	 */
	private void addNullData(TypeDescriptor.FieldDescriptor fd) {
		int size = getNullLength(fd);

		while (size > 0) {
			m_buf.put((byte)0);
			size--;
		}
	}


	/**
	 * Layout is an 8-byte length, a 4-byte type id, a 4-byte domain id, then the bytes; the type
	 * id comes before the domain id, and the readers for OS_TYPEID_ANY and serializables use the
	 * same order.
	 */
	private void addAnyData(Object obj) {
		Any any = (Any)obj;
		byte[] buf = any.m_buf.array();
		m_buf.putLong(buf.length);
		m_buf.putInt(any.m_typeId);
		m_buf.putInt(any.m_domainId);
		m_buf.put(buf);
	}

    /**
     * Writes the discriminator with field 0's descriptor, asks the class's static
     * _discriminatorIndex which field that value selects, and writes only that field, fetched
     * through the no-argument method named after it.
     */
    private void addUnionData(Object obj, TypeDescriptor desc) throws Exception {
		assert (desc.m_species == TypeDescriptor.SpeciesUnion);
		Class<?> cl = Class.forName(desc.m_className);
		Method m = cl.getDeclaredMethod("discriminator");
		Object disc = m.invoke(obj);
		TypeDescriptor.FieldDescriptor discFD = desc.m_fields.get(0);
		addData(disc, discFD);
		// The lookup uses disc's runtime class, so the static method must declare exactly that
		// parameter type.
		m = cl.getDeclaredMethod("_discriminatorIndex", disc.getClass());
		Integer fidx = (Integer) m.invoke(null, disc);
		TypeDescriptor.FieldDescriptor fd = desc.m_fields.get(fidx);
		m = cl.getDeclaredMethod(fd.m_name);
		Object fobj = m.invoke(obj);
		addData(fobj, fd);
	}

	/**
	 * Walks arr depth-first with one descriptor field per dimension, so elements go out in
	 * row-major order; only the last dimension writes values or null filler.
	 */
	private void addArrayElements(Object arr, TypeDescriptor desc, int dimIdx) {
		assert (arr.getClass().isArray());
		int numDims = desc.m_fields.size();
		assert(dimIdx < numDims);
		TypeDescriptor.FieldDescriptor arrFD = desc.m_fields.get(dimIdx);
		int len = Array.getLength(arr);

		// Every dimension must equal its declared m_maxLength, because the reader allocates from
		// those maxima and reads no per-dimension counts.
		if (len != arrFD.m_maxLength) {
			throw new ArrayIndexOutOfBoundsException("Illegal length " + len +
								 " for array " + desc.m_className +
								 ", expected " + arrFD.m_maxLength);
		}

		for (int i = 0; i < len; i++) {
			if (dimIdx == (numDims - 1)) {
				Object fobj = Array.get(arr, i);
				if (fobj == null) {
					addNullData(arrFD);
				} else {
					addData(fobj, arrFD);
				}
			} else {
				// Recurse into the next dimension.
				addArrayElements(Array.get(arr, i), desc, dimIdx + 1);
			}
		}
	}

	/**
	 * Pack the information contained in arr to the Any
	 * @param arr Array object contained in Any.
	 * @param desc the descriptor of arr related type.
	 */
	private void addArrayData(Object arr, TypeDescriptor desc) {
		assert(desc.m_species == TypeDescriptor.SpeciesArray);
		assert (arr != null);
		TypeDescriptor.FieldDescriptor arrFD = desc.m_fields.get(0);
		int numDims = desc.m_fields.size();
		// The total count is the product of every dimension's maximum, so dimensions of 3 and 4
		// give 12; starting from 0L keeps the product in 64 bits, and getArrayData reads it back
		// as UINT64.
		Long arraySize = 0L + arrFD.m_maxLength;
		for (int i = 1; i < numDims; i++) {
			TypeDescriptor.FieldDescriptor dimFD = desc.m_fields.get(i);
			arraySize *= dimFD.m_maxLength;
		}
		m_buf.putObject(arraySize);
		addArrayElements(arr, desc, 0);
	}

	/**
	 * Writes an 8-byte element count and then each element; null elements become zero filler, so
	 * the reader still finds len values.
	 */
	private void addSequenceData(Object arr, TypeDescriptor desc) {
		assert (desc.m_species == TypeDescriptor.SpeciesSequence);
		assert (arr != null);
		TypeDescriptor.FieldDescriptor seqFD = desc.m_fields.get(0);
		int len = Array.getLength(arr);

		// Sequences carry forward the length as a first-class field.
		m_buf.putLong(len);
		for (int i = 0; i < len; i++) {
			Object fobj = Array.get(arr, i);
			if (fobj == null) {
				addNullData(seqFD);
			} else {
				addData(fobj, seqFD);
			}
		}
	}

	private void addStructData(Object obj, TypeDescriptor desc) throws Exception {
		assert (desc.m_species == TypeDescriptor.SpeciesStruct);
		Class<?> cl = obj.getClass();
		// Sized by the total field count, which bounds the number of _isSetBits words.
		int[] bitArray = new int[desc.m_fields.size()];
		// Keep all the non-bit-field objects in an object array.
		Object[] fobjs = new Object[desc.m_fields.size()];
		int bitCount = 0;
		// bitParent is the word index where the current group of fields begins; bitIdx counts the
		// fields placed since that group began.
		int bitParent = 0;
		int bitIdx = 0;
		int objIdx = 0;

		// Update and count non-null fields (keep their values but wait to write them out later).
		for (TypeDescriptor.FieldDescriptor fd: desc.m_fields) {
			// Consecutive _isSetBits fields with no field between them extend one group; a word
			// that follows fields opens a new group starting at that word.
			if (fd.m_name.startsWith("_isSetBits")) {
				// Set the new parent size
				if (bitIdx > 0) {
					bitParent = bitCount;
					bitIdx = 0;
				}
				bitArray[bitCount++] = 0;
			} else {
				Field f = getDeclaredField(cl, fd.m_name);
				Object fobj = (f == null) ? null : f.get(obj);
				assert(bitParent < bitCount);
				// Fields map to bit bitIdx%32 of word bitParent+bitIdx/32; with two words before
				// any field, the 34th field (bitIdx 33) sets bit 1 of word 1.
				int aidx = (bitIdx / 32) + bitParent;
				int bidx = (bitIdx % 32);
				++bitIdx;

				// Determine the isSet state of the field.
				if (fobj != null) {
					assert(aidx < bitCount);
					bitArray[aidx] |= 1 << bidx;
				}
				// Nulls are kept as well so the second pass can walk fobjs in descriptor order.
				fobjs[objIdx++] = fobj;
			}
		}

		// Add the bitsets and then step through the objects; any non-null gets written.
		bitCount = 0;
		objIdx = 0;
		for (TypeDescriptor.FieldDescriptor fd: desc.m_fields) {
			if (fd.m_name.startsWith("_isSetBits")) {
				addData(new Integer(bitArray[bitCount++]), fd);
			} else {
				Object fobj = fobjs[objIdx++];
				if (fobj != null) {
					addData(fobj, fd);
				}
			}
		}
	}

	/**
	 * Any reflection or lookup failure in the struct, union, sequence or array writers is wrapped
	 * in DataError.
	 */
	private void addComplexData(Object obj, TypeDescriptor desc) {
		try {
			if (desc.m_species == TypeDescriptor.SpeciesStruct) {
				addStructData(obj, desc);
			} else if (desc.m_species == TypeDescriptor.SpeciesUnion) {
				addUnionData(obj, desc);
			} else if (desc.m_species == TypeDescriptor.SpeciesSequence) {
				addSequenceData(obj, desc);
			} else {
				assert(desc.m_species == TypeDescriptor.SpeciesArray);
				addArrayData(obj, desc);
			}
		} catch (Exception ex) {
			throw new DataError("setData: complex type reflection error: ", ex);
		}
	}

	private void setData(Object obj) {
		m_buf = new AnyBuffer();
		// putObject is tried first, so a value it can pack never reaches the byte[], Any or
		// descriptor branches.
		if (m_buf.putObject(obj)) {
			// Enumerations are serialized as 32-bit integers, which will
			// hit the auto-packer knowledge. Of course, we have to set
			// up the proper m_domainId and m_typeId values to make the
			// Any contents live up to their promise ;-).
			if (obj instanceof Enum) {
				// An enum packs as an int but must carry its enum type ids, so that getData
				// rebuilds the constant rather than returning an Integer.
				TypeDescriptor desc = TypeDescriptor.getDescriptor(obj);
				m_domainId = desc.m_domainId;
				m_typeId = desc.m_typeId;
			} else {
				m_domainId = TypeDescriptor.DSE_DOMID_SYS;
				m_typeId = TypeDescriptor.getTypeId(obj);
			}
		} else if (obj instanceof byte[]) {
			byte[] b = (byte[])obj;
			m_domainId = TypeDescriptor.DSE_DOMID_SYS;
			m_typeId = TypeDescriptor.DSE_TYPEID_BYTES;
			// Raw bytes are stored without a length prefix; the BYTES reader takes the buffer's
			// size as the length.
			m_buf.putByteArray(b);
		} else if (obj instanceof Any) {
			Any any = (Any)obj;
			m_domainId = any.m_domainId;
			m_typeId = any.m_typeId;
			// Copies the inner ids and bytes, so passing an Any yields a copy rather than a nested
			// Any; the header form is used only when an Any appears as a field.
			m_buf.put(any.m_buf.array());
		} else {
			TypeDescriptor desc = TypeDescriptor.getDescriptor(obj);
			m_domainId = desc.m_domainId;
			m_typeId = desc.m_typeId;
			addComplexData(obj, desc);
		}
	}

	/**
	 * Reads one value of the given type at the current position and advances past it; the complex
	 * readers call it recursively for every field and element.
	 */
	private Object getData(int domainId, int typeId) {
		assert(domainId != TypeDescriptor.DSE_DOMID_NONE);
		assert(typeId != TypeDescriptor.DSE_TYPEID_NONE);
		if (domainId == TypeDescriptor.DSE_DOMID_SYS) {
			if (typeId == TypeDescriptor.DSE_TYPEID_INT32 ||
			    typeId == TypeDescriptor.DSE_TYPEID_UINT32) {
				// Unsigned ids share the signed Java types, so a UINT32 of 4294967295 comes back
				// as -1.
				return new Integer(m_buf.getInt());
			} else if (typeId == TypeDescriptor.DSE_TYPEID_INT64 ||
				   typeId == TypeDescriptor.DSE_TYPEID_UINT64) {
				return new Long(m_buf.getLong());
			} else if (typeId == TypeDescriptor.DSE_TYPEID_INT16 ||
				   typeId == TypeDescriptor.DSE_TYPEID_UINT16) {
				return new Short(m_buf.getShort());
			} else if (typeId == TypeDescriptor.DSE_TYPEID_WCHAR) {
				// A wide char occupies four bytes, and the cast keeps only the low 16 bits.
				return new Character((char) m_buf.getInt());
			} else if (typeId == TypeDescriptor.DSE_TYPEID_FLOAT) {
				return new Float(m_buf.getFloat());
			} else if (typeId == TypeDescriptor.DSE_TYPEID_DOUBLE) {
				return new Double(m_buf.getDouble());
			} else if (typeId == TypeDescriptor.OS_TYPEID_STRING) {
				// A string is an 8-byte byte count narrowed to int, followed by UTF-8 bytes.
				int len = (int) m_buf.getLong();
				byte bb[] = new byte[len];
				m_buf.get(bb);
				return new String(bb, java.nio.charset.StandardCharsets.UTF_8);
			} else if (typeId == TypeDescriptor.DSE_TYPEID_DATETIME) {
				return new Date(m_buf.getLong());
			} else if (typeId == TypeDescriptor.DSE_TYPEID_BOOLEAN) {
				// Any non-zero byte counts as true.
				byte b = m_buf.get();
				if (b != 0)
					return new Boolean(true);
				return new Boolean(false);
			} else if (typeId == TypeDescriptor.DSE_TYPEID_CHAR ||
				   typeId == TypeDescriptor.DSE_TYPEID_OCTET) {
				return new Byte(m_buf.get());
			} else if (typeId == TypeDescriptor.DSE_TYPEID_BYTES) {
				// Uses the buffer's size as the payload length, matching setData, which writes
				// BYTES with no prefix.
				int len = m_buf.size();
				byte bb[] = new byte[len];
				m_buf.get(bb);
				return bb;
			} else if (typeId == TypeDescriptor.OS_TYPEID_ANY) {
				// Reads the header addAnyData writes, type id before domain id, and copies the
				// payload into the new Any's own buffer.
				Any any = new Any();
				int len = (int) m_buf.getLong();
				any.m_typeId = m_buf.getInt();
				any.m_domainId = m_buf.getInt();
				byte[] buf = new byte[len];
				m_buf.get(buf);
				any.m_buf = new AnyBuffer(buf);
				return any;
			} else if (typeId == TypeDescriptor.DSE_TYPEID_OBJREF){
				byte [] ref = new byte[TypeDescriptor.ReferenceSize];
				m_buf.get(ref);
				return _attachObject(ref);
			} else {
				throw new DataError("Unsupported type (" + domainId + ":" +
						    typeId + ")");
			}
		} else {
			// Managed non-system types are stored as references, not as inline fields.
			if (TypeDescriptor.isManagedType(domainId, typeId)) {
				assert(domainId != TypeDescriptor.DSE_DOMID_SYS);
				byte [] ref = new byte[TypeDescriptor.ReferenceSize];
				m_buf.get(ref);
				return _attachObject(ref);
			}

			// Complex type.
			return getComplexData(domainId, typeId);
		}
	}

	/**
	 * The stored int is a wire value, not an ordinal; value_to_ordinal maps it before
	 * getEnumConstants is indexed.
	 */
	private Object getEnumData(TypeDescriptor desc) throws Exception {
		assert (desc.m_species == TypeDescriptor.SpeciesEnum);

		// Use the metadata to map into the enum class.
		Class<?> cl = Class.forName(desc.m_className);

		// Map the stored value to the enum ordinal.
		int ordinal = TypeDescriptor.value_to_ordinal(desc.m_domainId,
							      desc.m_typeId, m_buf.getInt());

		// Look up the constant by ordinal.
		Object[] e = (Object[]) cl.getEnumConstants();
		return e[ordinal];
	}

	/**
	 * Needs a no-argument constructor; reads the discriminator and the one field it selects, then
	 * passes that field to the one-argument method named after it.
	 */
	private Object getUnionData(TypeDescriptor desc) throws Exception {
		assert (desc.m_species == TypeDescriptor.SpeciesUnion);
		Class<?> cl = Class.forName(desc.m_className);
		Object obj = cl.newInstance();
		// Get the descriptor field for the discriminator field of the union and
		// extract it so we can set the right field.
		TypeDescriptor.FieldDescriptor fd = desc.m_fields.get(0);
		Object disc = getData(fd.m_domainId, fd.m_typeId);
		Method m = cl.getDeclaredMethod("_discriminatorIndex",
						disc.getClass());
		Integer fidx = (Integer) m.invoke(null, disc);
		// The discriminator has been fetched. Using this discriminator extract the
		// field to set on the union.
		fd = desc.m_fields.get(fidx);
		Object fobj = getData(fd.m_domainId, fd.m_typeId);
		Class<?> fcls = unAutoBox(fobj);
		m = cl.getDeclaredMethod(fd.m_name, fcls);
		m.invoke(obj, new Object[] { fobj });
		return obj;
	}

	private boolean isBitSet(int val, int shift) {
		return (val & (1 << shift)) != 0;
	}

	/**
	 * bitCount counts the words read in the current group, and bitIdx starts equal to it after
	 * each word, so bitIdx-bitCount is a field's offset within the group; with two words, the 34th
	 * field has offset 33 and reads bit 1 of word 1.
	 */
	private Object getStructData(TypeDescriptor desc) throws Exception {
		assert (desc.m_species == TypeDescriptor.SpeciesStruct);
		Class<?> cl = Class.forName(desc.m_className);
		Object obj = cl.newInstance();
		int[] bitArray = new int[desc.m_fields.size()];
		int bitCount = 0;
		int bitIdx = 0;

		for (TypeDescriptor.FieldDescriptor fd: desc.m_fields) {
			if (fd.m_name.startsWith("_isSetBits")) {
				// Set the new parent size--required so the iterator can
				// properly navigate nested structures.
				if (bitIdx > bitCount) {
					bitCount = 0;
				}
				bitArray[bitCount] = m_buf.getInt();
				++bitCount;
				bitIdx = bitCount;
			} else {
				assert (bitIdx >= bitCount);
				int aidx = (bitIdx - bitCount) / 32;
				int bidx = (bitIdx - bitCount) % 32;
				// A cleared bit means the writer emitted nothing for this field, so it is skipped
				// without reading and keeps the value the constructor gave it.
				boolean isNull = !isBitSet(bitArray[aidx], bidx);
				++bitIdx;
				if (isNull)
					continue;

				Field f = getDeclaredField(cl, fd.m_name);
				if (f != null) {
					Object fobj = getData(fd.m_domainId, fd.m_typeId);
					f.set(obj, fobj);
				}
			}
		}
		return obj;
	}

	/**
	 * Reads the 8-byte count, allocates an array of the element class that forName gives for the
	 * field descriptor, then decodes each element in order.
	 */
	private Object getSequenceData(TypeDescriptor desc) throws Exception {
		assert (desc.m_species == TypeDescriptor.SpeciesSequence);
		TypeDescriptor.FieldDescriptor fd = desc.m_fields.get(0);
		int len = (int) m_buf.getLong();
		Class<?> itemClass = TypeDescriptor.forName(fd);
		Object obj = null;

		if (itemClass != null) {
			obj = Array.newInstance(itemClass, len);
		} else {
			throw new DataError("Unsupported sequence " + desc.m_className);
		}
		for (int i = 0; i < len; i++) {
			Object fobj = getData(fd.m_domainId, fd.m_typeId);
			Array.set(obj, i, fobj);
		}
		return obj;
	}

	/**
	 * Fills arr depth-first in the same row-major order addArrayElements wrote, decoding each leaf
	 * with fd.
	 */
	private void getArrayElements(Object arr,
				      TypeDescriptor desc,
				      TypeDescriptor.FieldDescriptor fd,
				      int dimIdx) {
		assert (desc.m_species == TypeDescriptor.SpeciesArray);
		int numDims = desc.m_fields.size();
		assert(dimIdx < numDims);
		int len = Array.getLength(arr);

		for (int i = 0; i < len; i++) {
			if (dimIdx == (numDims - 1)) {
				Object fobj = getData(fd.m_domainId, fd.m_typeId);
				Array.set(arr, i, fobj);
			} else {
				// Recurse into the next dimension.
				getArrayElements(Array.get(arr, i), desc, fd, dimIdx + 1);
			}
		}
	}


	/**
	 * The shape comes entirely from the descriptor's maxima, so maxima of 3 and 4 allocate a 3 by
	 * 4 array whatever the buffer holds.
	 */
	private Object getArrayData(TypeDescriptor desc) throws Exception {
		assert (desc.m_species == TypeDescriptor.SpeciesArray);

		// Construct an array of the proper dimension.
		int numDims = desc.m_fields.size();
		int[] dims = new int[numDims];

		// Calculate the allocation dimensions from the array
		// dimension information.
		for (int i = 0; i < numDims; i++) {
			TypeDescriptor.FieldDescriptor arrFD = desc.m_fields.get(i);
			dims[i] = arrFD.m_maxLength;
		}

		TypeDescriptor.FieldDescriptor fd = desc.m_fields.get(0);

		Class<?> cl = TypeDescriptor.forName(fd);
		Object obj = Array.newInstance(cl, dims);

		// Skip over the stored total element count.
		Long l = (Long)getData(TypeDescriptor.DSE_DOMID_SYS,
				       TypeDescriptor.DSE_TYPEID_UINT64);

		getArrayElements(obj, desc, fd, 0);
		return obj;
	}

	/**
	 * Chooses the reader by the species of the type's descriptor; any reflection failure in those
	 * readers becomes DataError.
	 */
	private Object getComplexData(int domainId, int typeId) {
		assert(domainId != TypeDescriptor.DSE_DOMID_SYS);
		TypeDescriptor desc =
			TypeDescriptor.getDescriptor(domainId, typeId);
		Object obj = null;
		try {
			if (desc.m_species == TypeDescriptor.SpeciesEnum) {
				obj = getEnumData(desc);
			} else if (desc.m_species == TypeDescriptor.SpeciesStruct) {
				obj = getStructData(desc);
			} else if (desc.m_species == TypeDescriptor.SpeciesUnion) {
				obj = getUnionData(desc);
			} else if (desc.m_species == TypeDescriptor.SpeciesSequence) {
				obj = getSequenceData(desc);
			} else if (desc.m_species == TypeDescriptor.SpeciesArray) {
				obj = getArrayData(desc);
			} else {
				// A serializable is framed like a nested Any, with length, type id, domain id and
				// payload; deserializeAny decodes that inner Any, which must hold a byte array,
				// and deserializes the result.
				assert(desc.m_species == TypeDescriptor.SpeciesSerializable);
				// Assume this is a serialized object.
				Any any = new Any();
				int len = (int) m_buf.getLong();
				any.m_typeId = m_buf.getInt();
				any.m_domainId = m_buf.getInt();
				byte[] byteArr = new byte[len];
				m_buf.get(byteArr);
				any.m_buf = new AnyBuffer(byteArr);
				obj = deserializeAny(any);
			}
		} catch (Exception ex) {
			throw new DataError("getData: complex type reflection error: ", ex);
		}
		return obj;
	}

	/**
	 * An empty Any returns null; otherwise reading restarts from the start of the buffer with the
	 * stored ids.
	 */
	private Object getData() throws DataError {
		if (m_domainId == TypeDescriptor.DSE_DOMID_NONE) {
			assert (m_typeId == TypeDescriptor.DSE_TYPEID_NONE);
			return null;
		}
		m_buf.rewind();
		return getData(m_domainId, m_typeId);
	}
}
