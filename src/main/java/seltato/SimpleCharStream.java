package seltato;

import java.io.IOException;
import java.io.Reader;

/**
 * Circular character buffer for a tokenizer. It keeps the current token's characters with a line
 * and column per character, and supports backing up to re-read characters.
 */
public class SimpleCharStream {
    int bufsize;
    /**
     * End index up to which fillBuff may write. After wrapping it can stop below bufsize, just
     * before tokenBegin.
     */
    int available;
    /**
     * Buffer index of the current token's first character. It is -1 while beginToken reads that
     * character.
     */
    int tokenBegin;
    /**
     * Position in buffer.
     */
    public int bufpos = -1;
    protected int[] bufline;
    protected int[] bufcolumn;
    protected int column;
    protected int line;
    protected boolean prevCharIsCR;
    protected boolean prevCharIsLF;
    protected Reader inputStream;
    protected char[] buffer;
    /**
     * One past the last character read from the reader.
     */
    protected int maxNextCharInd;
    /**
     * Count of backed-up characters that readChar returns again before reading new input.
     */
    protected int inBuf;

    /**
     * Constructor. <br>
     * @param dstream the data
     * @param startLine the 1st line number
     * @param startColumn the 1st column number
     * @param buffersize the size of the buffer
     */
    public SimpleCharStream(Reader dstream, int startLine, int startColumn, int buffersize) {
        inputStream = dstream;
        line = startLine;
        // Starts one lower because updateLineColumn increments before recording.
        column = startColumn - 1;

        bufsize = buffersize;
        available = buffersize;
        buffer = new char[buffersize];
        bufline = new int[buffersize];
        bufcolumn = new int[buffersize];
    }

    /**
     * Constructor with a buffer size of 4096. <br>
     * @param dstream the data
     * @param startLine the 1st line number
     * @param startColumn the 1st column number
     */
    public SimpleCharStream(Reader dstream, int startLine,
                            int startColumn) {
        this(dstream, startLine, startColumn, 4096);
    }

    /**
     * Expand buffer. <br>
     * @param wrapAround wrap around
     */
    protected void expandBuffer(boolean wrapAround) {
        // Grows by 2048. The line and column arrays grow together so indices stay aligned with
        // buffer.
        char[] newbuffer = new char[bufsize + 2048];
        int[] newbufline = new int[bufsize + 2048];
        int[] newbufcolumn = new int[bufsize + 2048];

        // The token runs from tokenBegin to the end and continues at index 0. Both parts are
        // copied so the token starts at 0. Example: bufsize 4096, tokenBegin 4000, bufpos 50
        // copies 96 then 50, and bufpos becomes 146.
        if (wrapAround) {
            System.arraycopy(buffer, tokenBegin, newbuffer, 0,
                    bufsize - tokenBegin);
            System.arraycopy(buffer, 0, newbuffer,
                    bufsize - tokenBegin, bufpos);
            buffer = newbuffer;

            System.arraycopy(bufline, tokenBegin, newbufline, 0,
                    bufsize - tokenBegin);
            System.arraycopy(bufline, 0, newbufline, bufsize - tokenBegin,
                    bufpos);
            bufline = newbufline;

            System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0,
                    bufsize - tokenBegin);
            System.arraycopy(bufcolumn, 0, newbufcolumn,
                    bufsize - tokenBegin, bufpos);
            bufcolumn = newbufcolumn;

            maxNextCharInd = (bufpos += (bufsize - tokenBegin));
        } else {
            System.arraycopy(buffer, tokenBegin, newbuffer, 0,
                    bufsize - tokenBegin);
            buffer = newbuffer;

            System.arraycopy(bufline, tokenBegin, newbufline, 0,
                    bufsize - tokenBegin);
            bufline = newbufline;

            System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0,
                    bufsize - tokenBegin);
            bufcolumn = newbufcolumn;

            // Non-wrapped case: shifts everything left by tokenBegin so the token starts at index
            // 0.
            maxNextCharInd = (bufpos -= tokenBegin);
        }

        bufsize += 2048;
        available = bufsize;
        tokenBegin = 0;
    }

    /**
     * Fill in the buffer. <br>
     */
    protected void fillBuff() throws IOException {
        // Runs only when the writable region is full. It wraps to index 0 when more than 2048
        // chars precede the token or no token is open. Otherwise it reuses space before
        // tokenBegin, or grows when under 2048 chars would be free.
        if (maxNextCharInd == available) {
            if (available == bufsize) {
                if (tokenBegin > 2048) {
                    bufpos = maxNextCharInd = 0;
                    available = tokenBegin;
                } else if (tokenBegin < 0) {
                    bufpos = maxNextCharInd = 0;
                } else
                    expandBuffer(false);
            } else if (available > tokenBegin)
                available = bufsize;
            else if ((tokenBegin - available) < 2048)
                expandBuffer(true);
            else
                available = tokenBegin;
        }

        int i;
        try {
            // At end of input the reader is closed and IOException is thrown, so callers see EOF
            // as an exception.
            if ((i = inputStream.read(buffer, maxNextCharInd,
                    available - maxNextCharInd)) == -1) {
                inputStream.close();
                throw new IOException();
            }
            maxNextCharInd += i;
            return;
        } catch (IOException e) {
            // Undoes readChar's increment so the failed read does not advance the position. If
            // beginToken was running, tokenBegin is pinned there so getImage stays in range.
            --bufpos;
            backup(0);
            if (tokenBegin == -1)
                tokenBegin = bufpos;
            throw e;
        }
    }

    /**
     * Begin token. <br>
     * @throws IOException
     * @return next char
     */
    public char beginToken() throws IOException {
        // -1 tells fillBuff no token is open, so the whole buffer may be reused during this read.
        tokenBegin = -1;
        char c = readChar();
        tokenBegin = bufpos;

        return c;
    }

    /**
     * update line column. <br>
     * @param c
     */
    protected void updateLineColumn(char c) {
        column++;

        if (prevCharIsLF) {
            prevCharIsLF = false;
            // Sets column to 1 and adds 1 to line.
            line += (column = 1);
        } else if (prevCharIsCR) {
            prevCharIsCR = false;
            // CR followed by LF counts as one line break: the line increment is deferred to the
            // character after the LF.
            if (c == '\n') {
                prevCharIsLF = true;
            } else
                line += (column = 1);
        }

        switch (c) {
            case '\r':
                prevCharIsCR = true;
                break;
            case '\n':
                prevCharIsLF = true;
                break;
            case '\t':
                column--;
                // Moves to the next tab stop every 8 columns. Example: a tab after column 1 is
                // recorded at column 8, so the next character is at column 9.
                column += (8 - (column & 07));
                break;
            default:
                break;
        }

        bufline[bufpos] = line;
        bufcolumn[bufpos] = column;
    }

    /**
     * Read a character. <br>
     * @throws IOException
     * @return next char
     */
    public char readChar() throws IOException {
        // Backed-up characters skip updateLineColumn because their line and column were recorded
        // on the first read.
        if (inBuf > 0) {
            --inBuf;

            if (++bufpos == bufsize)
                bufpos = 0;

            return buffer[bufpos];
        }

        if (++bufpos >= maxNextCharInd)
            fillBuff();

        char c = buffer[bufpos];

        updateLineColumn(c);
        return c;
    }

    /**
     * Get end column
     * @return the column number of the last character for current token (being matched after the last call to beginToken).
     */
    public int getEndColumn() {
        return bufcolumn[bufpos];
    }

    /**
     * Get end line
     * @return the line number of the last character for current token (being matched after the last call to beginToken).
     */
    public int getEndLine() {
        return bufline[bufpos];
    }

    /**
     * Get begin column
     * @return the column number of the first character for current token (being matched after the last call to beginToken).
     */
    public int getBeginColumn() {
        return bufcolumn[tokenBegin];
    }

    /**
     * Get begin line.
     * @return the line number of the first character for current token (being matched after the last call to beginToken).
     */
    public int getBeginLine() {
        return bufline[tokenBegin];
    }

    /**
     * Backup buffer. <br>
     * @param amount the backup amount
     */
    public void backup(int amount) {
        // readChar returns these characters again. bufpos wraps to the end of the circular buffer
        // when it goes below 0.
        inBuf += amount;
        if ((bufpos -= amount) < 0)
            bufpos += bufsize;
    }

    /**
     * get image
     * @return Returns the string at the token.
     */
    public String getImage() {
        // A token that wrapped past the end of the buffer is joined from its two parts.
        if (bufpos >= tokenBegin)
            return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
        else
            return new String(buffer, tokenBegin, bufsize - tokenBegin) +
                    new String(buffer, 0, bufpos + 1);
    }
}
