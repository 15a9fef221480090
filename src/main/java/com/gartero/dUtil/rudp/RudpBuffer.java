/*
 * Keeps a byte stream in a fixed circular array, tracked by wrapping pointers and one absolute
 * stream position, and serves both directions of a reliable transfer. On the sending side, Write
 * appends user data at the end pointer, GetNewData carves unsent bytes into segments, and
 * MoveStartPosn releases bytes once an acknowledged position arrives. On the receiving side,
 * PutNewData stores possibly out-of-order data as segments and moves the end pointer over
 * contiguous ones, SetAckPosn acknowledges up to that end, and Read hands bytes to the user. Write
 * and PutNewData each leave one array slot unused, so equal start and end pointers mean empty.
 */
package com.gartero.dUtil.rudp;

import com.gartero.dUtil.utils.Dlog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/*
 * A datastructure used for reliable data transfer
 * Consists of a buffer where the data is stored
 * Each segment is mapped to this buffer
 */
public class RudpBuffer {

	/**
	 * Backing array of m_bufSize bytes; every pointer below is an index into it from 0 to
	 * m_bufSize - 1, moved through ADD_TO_PTR so it wraps.
	 */
	private byte[] m_buffer;              /* Data Buffer */
	private int m_bufSize;
	
	/**
	 * Absolute stream position of the byte at m_bufStartPtr; adding a pointer's forward distance
	 * from the start pointer turns it into a stream position, as GET_POSN and GetPosn do.
	 */
	private int m_bufPosn;              /* Position of the Start Ptr. 
				     Position -> Place of the byte sequentially */
	private int m_bufEndPtr;         /* Conceptually, data is in buffer before this pointer */
	private int m_bufStartPtr;      /* Conceptually, data is in buffer from this pointer on */
	/**
	 * Sending side: bytes from the start pointer up to here were handed out by GetNewData and
	 * await acknowledgement; bytes from here to the end pointer still wait to be sent.
	 */
	private int m_sendPtr;

	private int m_consumePtr; /* Ptr till which data is consumed. If a user
				   has not read data, then ConsumePtr == StartPtr */
	
	private int m_ackPtr; /* Ptr before which data has been acked. */

	private boolean m_shutdown; /* To check if the buffer was shutdown. Used to kill reads and writes */
	/**
	 * Kept ordered by forward distance from the start pointer: InsertSegment places received
	 * segments in order and GetNewData appends, so Read, SetAckPosn and MoveStartPosn can trim
	 * from the front.
	 */
	private List<RudpSegment> m_segments; /* A list of all segments written into this */

	/* Constructor */
	public RudpBuffer( int size )
	{
		m_buffer = new byte[size];
		m_bufSize = size;
		
		m_bufPosn = 0;
		m_bufEndPtr = 0;
		m_bufStartPtr = 0;
		m_sendPtr = 0;
		m_consumePtr = 0;
		m_ackPtr = 0;

		m_shutdown = false;

		m_segments = new ArrayList<RudpSegment>();
	}
	
		
	/* Helpers */
		
	public final RudpSegment GetSegment( int timerId )
	{
		// Linear search returning the first segment with this timerId, or null; new segments carry
		// -1, so asking for -1 finds the first one not yet given a timer.
		Iterator<RudpSegment> iter = m_segments.iterator();
		RudpSegment segment;
		while( iter.hasNext() )
		{
			segment = iter.next();
			if ( segment.timerId == timerId )
			{
				return segment;
			}
		}	
		return null;
	}


	/**
	 * Finds the segment whose absolute range [start posn, start posn + size) holds posn, or null
	 * when posn lies in no segment, such as a gap between received pieces.
	 */
	public final RudpSegment GetSegmentAt( int posn )
	{
		Iterator<RudpSegment> iter = m_segments.iterator();
		RudpSegment segment;
		while( iter.hasNext() )
		{
			segment = iter.next();	
			if ( GetPosn( segment.start ) <= posn &&
			     GetPosn( segment.start + segment.size ) > posn )
			{
				return segment;
			}
		}
		return null;
	}
	
	/**
	 * Forward distance from pointer x to pointer y around the ring; equal pointers give 0. With
	 * size 100, x 90 and y 10 give 100 - 90 + 10 = 20.
	 */
	public final int GET_NUM_BYTES (int x, int y) { return (x > y) ? (m_bufSize - x + y) : (y - x); }
	public final int GET_POSN (int p)  { return m_bufPosn + GET_NUM_BYTES(m_bufStartPtr, (p)); }
	
	/**
	 * Copies size bytes starting at ring index from into to[0..size), splitting at the array end:
	 * with size 100, from 95 and size 10, five bytes come from 95..99 and five from 0..4.
	 */
	public final void COPY_FROM_BUF( byte[] to, int from, int size )
	{
		if ( from + size > m_bufSize )
		{
			System.arraycopy(m_buffer, from, to, 0, m_bufSize - from);
			System.arraycopy(m_buffer, 0, to, m_bufSize - from,from + size - m_bufSize);
		}
		else
		{
			System.arraycopy(m_buffer, from, to, 0, size);
		}
	}

	/**
	 * Mirror of COPY_FROM_BUF: writes from[0..size) into the ring at index to, wrapping to index 0
	 * past the array end.
	 */
	public final void COPY_TO_BUF(byte[] from, int to, int size) {
		if (to + size > m_bufSize) {
			System.arraycopy(from, 0, m_buffer, to, m_bufSize - to);
			System.arraycopy(from, m_bufSize - to, m_buffer, 0, to + size - m_bufSize );
		} else {
			System.arraycopy(from, 0, m_buffer, to, size);
		}

	}

	/**
	 * Advances a pointer by y with wraparound; y must be non-negative, since Java's % keeps the
	 * sign of a negative sum.
	 */
	public final int ADD_TO_PTR(int x, int y) {
		return ((x + y) % m_bufSize);
	}

	
	public int GetPosn( int ptr )
	{
		return m_bufPosn + GET_NUM_BYTES( m_bufStartPtr, ptr );
	}
	
	/**
	 * A full ring cannot look like this because writers stop one byte short.
	 */
	public boolean Empty()
	{
		return m_bufStartPtr == m_bufEndPtr;
	};

	public int GetStartPosn() 
	{ 
		return m_bufPosn; 
	}
	
	/* This puts a segment into our internal list of segments,
	keeping the list ordered by distance from the start pointer. */
	public void InsertSegment( RudpSegment segment )
	{
		// Stops at the first segment farther from the start pointer than the new one and steps
		// back so add places the new segment before it; otherwise it is appended, and a segment at
		// equal distance goes after the existing one.
		ListIterator<RudpSegment> iter = m_segments.listIterator();
		boolean insertBefore = false;
		RudpSegment i;

		while ( iter.hasNext() )
		{
			i = iter.next();

			if ( GET_NUM_BYTES( m_bufStartPtr, i.start ) > GET_NUM_BYTES( m_bufStartPtr, segment.start ) )
			{
				insertBefore = true;
				break;		
			}
		}

		if ( insertBefore && iter.hasPrevious() )
			iter.previous();
		
		iter.add( segment );
	}
	
	
	
	public int Read( byte[] buf, int bufLen )   
	/* If some data is avialable, return it */
	{
		// Returns -1 once shut down, 0 when nothing lies between the consume and end pointers,
		// otherwise up to bufLen bytes.
		if ( m_shutdown )
		{
			return -1;
		}
		else
		{
			int readBytes;

			/* Some data is avaliable */
			Dlog.log("RudpBuffer: Read: Try Read "+bufLen+" bytes. Start Posn: "+m_bufPosn+". " + "Start: "+m_bufStartPtr+". End: "+m_bufEndPtr+". Consume: "+m_consumePtr+" Ack: "+m_ackPtr);

			// Takes the smaller of bufLen and the bytes between consume and end; 30 available with
			// bufLen 100 reads 30.
			readBytes = ( GET_NUM_BYTES( m_consumePtr, m_bufEndPtr ) > bufLen )
				? bufLen : GET_NUM_BYTES( m_consumePtr, m_bufEndPtr );

			if ( readBytes != 0 )
			{
				/* Copy the data to the user's buffer */
				COPY_FROM_BUF( buf, m_consumePtr, readBytes );
				
				/* Consume some data -> move consume ptr */
				m_consumePtr = ADD_TO_PTR( m_consumePtr, readBytes );

				/* Pull StartPointer and StartPosn closer to consume and ack */
				int newStart;
				// Storage is released only up to whichever of the ack and consume pointers is
				// nearer the start, so bytes not yet both read and acknowledged stay in place.
				if ( GET_NUM_BYTES( m_bufStartPtr, m_ackPtr ) > GET_NUM_BYTES( m_bufStartPtr, m_consumePtr ) )
					newStart = m_consumePtr;
				else
					newStart = m_ackPtr;
				if ( newStart != m_bufStartPtr )
				{
					RudpSegment segment;
					// Drops segments wholly before the new start and trims one that straddles it:
					// a segment at 10 of size 20 with new start 15 becomes start 15, size 15.
					while( !m_segments.isEmpty() )
					{
						segment = m_segments.get(0);
						if ( GET_NUM_BYTES( m_bufStartPtr, segment.start ) >= GET_NUM_BYTES( m_bufStartPtr, newStart ) )
							break;

						if ( GET_NUM_BYTES( m_bufStartPtr, segment.start ) + segment.size > GET_NUM_BYTES( m_bufStartPtr, newStart ) )
						{
							segment.size -= GET_NUM_BYTES( segment.start, newStart );
							segment.start = ADD_TO_PTR( segment.start, GET_NUM_BYTES( segment.start, newStart ) );
							break;
						}
						m_segments.remove( 0 );
					}
					// The stream position must advance before the start pointer moves, since the
					// distance is measured from the old start.
					m_bufPosn += GET_NUM_BYTES( m_bufStartPtr, newStart );
					m_bufStartPtr = newStart;
				}
			}
			Dlog.log("RudpBuffer: Read: Read "+readBytes+" bytes. Start Posn: "+m_bufPosn+". Start: "+m_bufStartPtr
							+". End: "+m_bufEndPtr+". Segments: "+m_segments.size());

			return readBytes;
		} 
	}
	
	public RudpSegment PutNewData( byte[] buf, int posn, int len )
	{
		Dlog.log("RudpBuffer: PutNewData: Trying to write "+len+" bytes at posn "+posn
						+" from recv. Start Posn: "+m_bufPosn+". Start: "+m_bufStartPtr
						+". End: "+m_bufEndPtr);

		// posn is an absolute stream position; data before the buffer start or before the
		// contiguous end was already received, so it is refused with null.
		if ( posn < m_bufPosn )
		{
			Dlog.log("RudpBuffer: PutNewData: Write Failed: Posn "+posn
					+" less than buf posn: "+m_bufPosn);
			return null;
		}

		if ( posn < GET_POSN( m_bufEndPtr ) )
		{
			Dlog.log("RudpBuffer: PutNewData: Write Failed: Posn "+posn+" less than end posn: "
							+GET_POSN( m_bufEndPtr ) );
			return null;
		}

		// One byte stays free, as in Write: with start posn 1000 and size 100, posn 1090 with len 9
		// fits; len 10 does not.
		if ( posn + len - m_bufPosn < m_bufSize )
		{
			RudpSegment segment;
			// Refuses data whose first byte falls inside a segment already held, which catches
			// repeated deliveries of the same piece.
			for( Iterator<RudpSegment> iterator= m_segments.iterator();iterator.hasNext(); ){
				segment = iterator.next();

				if ( GET_POSN( segment.start ) <= posn && posn < GET_POSN( segment.start ) + segment.size )
				{
					Dlog.log("RudpBuffer: PutNewData: Write Failed: Posn "+posn+" in segment"
									+" with start: "+segment.start+" start posn: "+GET_POSN( segment.start )
									+" size: "+segment.size );
					return null;
				}
			}

			segment = new RudpSegment();
			// Maps the stream position to a ring index: with start posn 1000 at pointer 90 and
			// size 100, posn 1030 lands at index 20.
			segment.start = this.ADD_TO_PTR( m_bufStartPtr, posn - m_bufPosn );
			segment.size = len;
			segment.noOfTries = 0;
			segment.timerId = -1;

			InsertSegment( segment );

			COPY_TO_BUF( buf, segment.start, len );

			// Walks the ordered segments once, moving the end pointer across each that begins
			// exactly at the current end; with end 10 and segments at 10 and 15, each of size 5,
			// the end reaches 20, while a segment after a gap leaves it unchanged.
			int endPtr = m_bufEndPtr;
			Iterator<RudpSegment> iter = m_segments.iterator();

			while( iter.hasNext() )
			{
				RudpSegment i = iter.next();
				if ( i.start == endPtr )
				{
					endPtr = ADD_TO_PTR( i.start, i.size );

					/* All segments should start after endptr before resetting,
					     otherwise, this becomes an incorrect segment... */
				}
			}
			m_bufEndPtr = endPtr;

			Dlog.log("RudpBuffer: PutNewData: Wrote "+len+"bytes from recv. Start Posn: "+m_bufPosn
							+" Start: "+m_bufStartPtr+". End: "+m_bufEndPtr
							+". Segments:"+m_segments.size());
			return segment;
		}
		else
		{
			Dlog.log("RudpBuffer: PutNewData: Write Failed: Posn "+posn+" is farther than bufsize "
							+m_bufSize+" from start posn "+m_bufPosn+" at "+m_bufStartPtr );
			return null;
		}
	}

	/* Data to Send */
	
	
	/* If some data is avialable, return it*/
	public RudpSegment GetNewData( int maxSize )  
	{
		if ( m_shutdown )
			return null;
		else
		{
			int readBytes;

			// Takes up to maxSize of the bytes between the send and end pointers; returns null
			// when shut down or when all written data was already handed out.
			readBytes = ( GET_NUM_BYTES( m_sendPtr, m_bufEndPtr ) > maxSize )
				? maxSize : GET_NUM_BYTES( m_sendPtr, m_bufEndPtr );

			if ( readBytes == 0 )
				return null;
			else
			{
				// noOfTries and timerId start at 0 and -1 for the caller to update once the
				// segment is sent and timed.
				RudpSegment segment = new RudpSegment();
				segment.start = m_sendPtr;
				segment.size = readBytes;
				segment.noOfTries = 0;
				segment.timerId = -1;

				// Appending keeps the list ordered because each new segment begins where the
				// previous one ended.
				m_segments.add( segment );

				m_sendPtr = ADD_TO_PTR( m_sendPtr, readBytes );
				Dlog.log("Pick "+readBytes+" bytes to send. Start Posn: "+m_bufPosn
						+". Start: "+m_bufStartPtr+". End: "+m_bufEndPtr);

				return segment;
			}
		}
	}

	/* User to Data */
	
	
	public int Write( byte[] buf, int bufLen )
	/* Try to put some Write into this buffer */
	{
		if ( m_shutdown )
		{
			return -1;
		}
		else
		{
			int writeBytes;

			// If the data would fill the ring, writes only up to one byte short of full: with size
			// 100, 90 bytes held and bufLen 20, it writes 9; with 99 held it writes 0.
			writeBytes = ( GET_NUM_BYTES( m_bufStartPtr, m_bufEndPtr ) + bufLen >= m_bufSize )
				? m_bufSize - GET_NUM_BYTES( m_bufStartPtr, m_bufEndPtr ) - 1 : bufLen;

			if ( writeBytes != 0 )
			{
				/* Copy the user's data into the buffer */
				COPY_TO_BUF( buf, m_bufEndPtr, writeBytes );

				/* Put some data -> move end ptr */
				m_bufEndPtr = ADD_TO_PTR( m_bufEndPtr, writeBytes );
			}
			Dlog.log("RudpBuffer: Write: Wrote "+writeBytes+" bytes. Start Posn: "+m_bufPosn
							+". Start: "+m_bufStartPtr+". End: "+m_bufEndPtr);

			return writeBytes;
		} 
	}

	/**
	 * Takes an absolute acknowledged position from the peer; a position behind the current start
	 * or beyond the bytes already sent is ignored.
	 */
	public void MoveStartPosn( int newPosn )
	{
		if ( newPosn != m_bufPosn )
		{
			Dlog.log( "Moving start posn to "+newPosn+" from "+m_bufPosn );

			if ( newPosn < m_bufPosn ||
			     newPosn - m_bufPosn > GET_NUM_BYTES( m_bufStartPtr, m_sendPtr ) )
			{
				return;
			}

			// Releases acknowledged segments from the front and trims one partly acknowledged,
			// computing its new start from the ring start rather than its own start.
			RudpSegment segment;
			while( !m_segments.isEmpty() )
			{
				segment = m_segments.get(0);

				if ( GET_POSN( segment.start ) >= newPosn )
					break;

				if ( GET_POSN( segment.start ) + segment.size > newPosn )
				{
					segment.size =  GET_POSN( segment.start ) + segment.size - newPosn;
					segment.start = ADD_TO_PTR( m_bufStartPtr, newPosn - m_bufPosn );
					break;
				}

				m_segments.remove( 0 );
			}

			// With start posn 1000 at pointer 90, size 100 and newPosn 1020, the start pointer
			// becomes 10, and the ack pointer follows it.
			m_bufStartPtr = ADD_TO_PTR( m_bufStartPtr, newPosn - m_bufPosn );
			m_bufPosn = newPosn;
			m_ackPtr = m_bufStartPtr;		       

			Dlog.log("Moved start posn to "+newPosn+". Start Posn:" + m_bufPosn
							+". Start: "+m_bufStartPtr+". End:"+m_bufEndPtr+". Segments:"+m_segments.size());
		} 
	}

	/**
	 * Receiving side: acknowledges all contiguous data up to the end pointer, frees storage up to
	 * the nearer of the consume and ack pointers as Read does, and returns the acknowledged stream
	 * position.
	 */
	public int SetAckPosn() {
		RudpSegment segment;

		m_ackPtr = m_bufEndPtr;

		int newStart;
		if ( GET_NUM_BYTES( m_bufStartPtr, m_ackPtr ) > GET_NUM_BYTES( m_bufStartPtr, m_consumePtr ) )
		{
			newStart = m_consumePtr;
		}
		else
		{
			newStart = m_ackPtr;
		}


		if ( newStart != m_bufStartPtr )
		{
			while( !m_segments.isEmpty() )
			{
				segment = m_segments.get(0);
				if ( GET_NUM_BYTES( m_bufStartPtr, segment.start ) >= GET_NUM_BYTES( m_bufStartPtr, newStart ) )
					break;

				if ( GET_NUM_BYTES( m_bufStartPtr, segment.start ) + segment.size > GET_NUM_BYTES( m_bufStartPtr, newStart ) )
				{
					segment.size -= GET_NUM_BYTES( segment.start, newStart );
					segment.start = ADD_TO_PTR( segment.start, GET_NUM_BYTES( segment.start, newStart ) );
					break;
				}
				m_segments.remove( 0 );
			}
			m_bufPosn += GET_NUM_BYTES( m_bufStartPtr, newStart );
			m_bufStartPtr = newStart;
		}

		m_bufPosn += GET_NUM_BYTES( m_bufStartPtr, newStart );
		m_bufStartPtr = newStart;

		Dlog.log( "Ack Ptr changed to "+m_ackPtr+" Posn "+GET_POSN(m_ackPtr)
						+". Start Posn: "+m_bufPosn
						+". Start: "+m_bufStartPtr+". End: "+m_bufEndPtr);

		return m_bufPosn + GET_NUM_BYTES( m_bufStartPtr, m_ackPtr );
	}

	public int GetAckPosn() {
		return m_bufPosn + GET_NUM_BYTES( m_bufStartPtr, m_ackPtr );
	}

	public int GetSendPosn() {
		return GetPosn( m_sendPtr );
	}

	/**
	 * Counts segments with a positive noOfTries; this class only sets it to 0, so the count
	 * depends on callers recording send attempts.
	 */
	public int GetUnackedSegments() {
		RudpSegment segment;
		
		int unackedSegments = 0;
		
		for( Iterator <RudpSegment> iterator= m_segments.iterator();iterator.hasNext();) {
			segment = iterator.next();
			if ( segment.noOfTries > 0 ) {
            	unackedSegments++;
			}
		}
		return unackedSegments;
	}

	/**
	 * Bytes between consume and end, which on the receiving side are those received in order and
	 * not yet read.
	 */
	public int GetAvailableBytes() {
		return GET_NUM_BYTES(m_consumePtr, m_bufEndPtr);
	}

	/**
	 * Bytes handed out for sending and not yet released by MoveStartPosn.
	 */
	public int GetUnackedBytes() { 
		return GET_NUM_BYTES( m_bufStartPtr, m_sendPtr ); 
	}

	public int GetBytesToSend() { 
		return GET_NUM_BYTES(m_sendPtr, m_bufEndPtr); 
	}

	/**
	 * Matches the limit in Write, keeping one slot free.
	 */
	public int GetRemainingSpace() {
		return m_bufSize - GET_NUM_BYTES( m_bufStartPtr, m_bufEndPtr ) - 1;
	}
	
	/**
	 * fromPtr is a ring index, such as a segment's start, not a stream position; the copy wraps as
	 * in COPY_FROM_BUF.
	 */
	public void CopyData( byte[] buf, int fromPtr, int size ) {
		COPY_FROM_BUF( buf, fromPtr, size );
	}
}
