package unnamed;

class MD5State {

	/**
	 * ABCD chaining variables.
	 */
	int[] state;

	/**
	 * 64-byte buffer (512 bits) for storing to-be-hashed characters
	 */
	byte[] buffer = new byte[64];

	/**
	 * 64-bit counter
	 */
	long count;

	public MD5State() {
		count = 0L;
		state = new int[4];

		// Standard MD5 initial chaining values A, B, C and D.
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;

	}

	/**
	 * Construct a new state from an existing state.
	 */
	public MD5State(MD5State from) {
		// Copies element by element, so the new state shares no arrays with from.
		this();
		int i;

		for (i = 0; i < buffer.length; i++) {
			buffer[i] = from.buffer[i];
		}
		for (i = 0; i < state.length; i++) {
			state[i] = from.state[i];
		}
		count = from.count;
	}

}
