package com.sytevel.core.sync.sdk;

public class TRCBluetoothSPPCommand
{

	private byte commandCode;
	private byte[] payload;

	public TRCBluetoothSPPCommand(byte cmd, byte[] data)
	{
		commandCode = cmd;
		payload = data;
	}

	/**
	 * Serialize the command and it's payload to a Byte Array
	 * 
	 * @return ByteArray
	 */
	public byte[] toBytes()
	{
		// Make sure the payload is not null
		if (payload == null)
		{
			// An empty payload still gives a 7-byte frame: header, code, length 00 00, checksum.
			payload = new byte[] {};
		}

		/*
		 * --- SPP FORMAT ---------------- Command Format
		 * 
		 * 
		 * | Header1 | Header2 | Command Code | Params Length | Param #1 | Param #2 | ... | Param #N | CheckSum 1 | CheckSum 2 |
		 * 
		 * Header1 : 1 byte containing 0xB5 Header2 : 1 byte containing 0x62 Command Code : 1 byte Parameters Length : 2 bytes in little endian format, containing the length of the parameters section Parameters :
		 * (optional) variable length field containing the parameters for the command CheckSum : 2 bytes
		 * 
		 * The checksum consists of 2 bytes: ChekSum 1 and 2 ChekSum 1 is the result of adding all the incoming Command Code, Params section length and parameters bytes ChekSum 2 is the resut of adding all the results of CheckSum 1 when calculated in
		 * each step of a byte by byte chekcsum of the incoming Command Code, Params section length and parameters
		 */

		// Generate the Head
		byte[] head =
		{ (byte) 0xB5, (byte) 0x62 };

		// Prepare Payload Coder
		byte[] commandCode =
		{ this.commandCode };
		// Only the low 16 bits are sent, so a payload longer than 65535 bytes wraps its length.
		byte[] commandParamsLen = convertIntToBytes(payload.length);
		byte[] commandParams = payload;

		// Create the content of the command, used for checksum generation
		byte[] checksumContent = new byte[commandCode.length + commandParamsLen.length + commandParams.length];
		System.arraycopy(commandCode, 0, checksumContent, 0, commandCode.length);
		System.arraycopy(commandParamsLen, 0, checksumContent, commandCode.length, commandParamsLen.length);
		System.arraycopy(commandParams, 0, checksumContent, commandCode.length + commandParamsLen.length, commandParams.length);

		// Create the checksum
		byte[] checkSum = generateChecksum(checksumContent);

		// Concatenate all parts
		byte[] command = new byte[head.length + checksumContent.length + checkSum.length];
		System.arraycopy(head, 0, command, 0, head.length);
		System.arraycopy(checksumContent, 0, command, head.length, checksumContent.length);
		System.arraycopy(checkSum, 0, command, head.length + checksumContent.length, checkSum.length);

		return command;
	}

	/**
	 * Generate the checkSum for the command.
	 * 
	 * @param arg_checksumContent The content of the command on which to calculate the checksum
	 * @return a 2 bytes long checksum
	 */
	private byte[] generateChecksum(byte[] arg_checksumContent)
	{
		int CK_A = 0, CK_B = 0;
		byte checkSum[] = new byte[2];

		for (int i = 0; i < arg_checksumContent.length; i++)
		{
			// Bytes are signed, but only the low 8 bits are kept, which equals an unsigned sum mod
			// 256.
			CK_A += arg_checksumContent[i];
			CK_B += CK_A;
		}

		// Example: code 0x01 with no payload sums 01 00 00 to CK_A 0x01, CK_B 0x03, giving frame
		// B5 62 01 00 00 01 03.
		checkSum[0] = (byte) CK_A;
		checkSum[1] = (byte) CK_B;

		return checkSum;
	}

	/**
	 * Convert a regular integer to a littleEndian byte array
	 * 
	 * @param i the value to encode
	 * @return the lower two bytes of the value, low byte first
	 */
	public byte[] convertIntToBytes(int i)
	{
		// LittleEndian encoded encoded value
		byte[] value =
		{ (byte) i, (byte) (i >> 8) };
		return value;
	}

}
