package seltato;

/**
 * A transformation matrix of the PDF imaging model. The affine matrix [a b c d e f] is held as the
 * 3 x 3 row form
 * <pre>
 * a b 0
 * c d 0
 * e f 1
 * </pre>
 * so a point is transformed as the row vector [x y 1] times the matrix.
 */
public class PdfMatrix {

    /** The rows of the matrix. */
    public double[][] values;

    /**
     * The array is kept, not copied, so later changes to it show through this matrix.
     */
    public PdfMatrix(double[][] values) {
        this.values = values;
    }

    /**
     * The identity matrix of the given size.
     */
    public static PdfMatrix create(int size) {
        // PDF matrices use size 3, the row form with the constant column 0 0 1.
        return new PdfMatrix(identityValues(size));
    }

    public static PdfMatrix identity(int size) {
        return create(size);
    }

    private static double[][] identityValues(int size) {
        final double[][] values = new double[size][size];
        for (int i = 0; i < size; i++) {
            values[i][i] = 1;
        }
        return values;
    }

    /**
     * A deep copy of the rows.
     */
    public static double[][] copyValues(double[][] values) {
        // Cloning each row is enough for a deep copy because the rows hold doubles only.
        final double[][] copy = new double[values.length][];
        for (int i = 0; i < values.length; i++) {
            copy[i] = values[i].clone();
        }
        return copy;
    }

    /**
     * The product a x b of two matrices given by their rows.
     */
    public static double[][] multiplyArrays(double[][] a, double[][] b) {
        // Every row of a needs at least b.length entries. A 1 x 3 point [x y 1] times a 3 x 3
        // matrix gives a 1 x 3 point.
        final int rows = a.length;
        final int columns = b[0].length;
        final int inner = b.length;
        final double[][] result = new double[rows][columns];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                double sum = 0;
                for (int k = 0; k < inner; k++) {
                    sum += a[i][k] * b[k][j];
                }
                result[i][j] = sum;
            }
        }
        return result;
    }

    /**
     * The product a x b.
     */
    public static PdfMatrix multiply(PdfMatrix a, PdfMatrix b) {
        return new PdfMatrix(multiplyArrays(a.values, b.values));
    }

    /**
     * The product of the matrices in the given order, the first one leftmost.
     */
    public static double[][] multiplyAll(double[][][] matrices) {
        // With a single matrix its own array is returned, not a copy. An empty array throws
        // ArrayIndexOutOfBoundsException.
        double[][] result = matrices[0];
        for (int i = 1; i < matrices.length; i++) {
            result = multiplyArrays(result, matrices[i]);
        }
        return result;
    }

    /**
     * This matrix followed by other: this x other.
     */
    public PdfMatrix concat(PdfMatrix other) {
        // In row form the left factor acts first, so the result applies this and then other.
        return multiply(this, other);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("[");
        for (double[] row : values) {
            sb.append(java.util.Arrays.toString(row));
        }
        return sb.append(']').toString();
    }
}
