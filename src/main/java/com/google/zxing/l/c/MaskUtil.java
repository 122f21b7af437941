/*
 * Scores a module matrix under four penalty rules used when comparing QR mask patterns, and tells
 * whether a mask pattern selects the cell at a given position. Each scoring rule only reads
 * matrix.getArray() as [y][x], and nothing is kept between calls. Rule 1 scores long same-colour
 * runs in rows, then columns, through one shared helper. Rule 2 counts 2x2 same-colour blocks,
 * rule 3 counts the 1011101 pattern with a light margin, and rule 4 scores how far the dark share
 * is from half.
 */
package com.google.zxing.l.c;

import com.google.zxing.qrcode.encoder.ByteMatrix;

/**
 * Static mask-scoring helpers. Cells equal to 1 count as dark, and each rule returns its penalty
 * already multiplied by its weight.
 */
final class MaskUtil {

  // 各惩罚规则的权重：N1 连续同色模块，N2 2x2同色块，N3 类似定位块的图样，N4 深浅色比例
  private static final int N1 = 3;
  private static final int N2 = 3;
  private static final int N3 = 40;
  private static final int N4 = 10;

  /**
   * Only static members, so no instances are made.
   */
  private MaskUtil() {
    // do nothing
  }

  /**
   * 计算掩码的惩罚分数（只统计水平和垂直方向的连续同色模块）。
   */
  static int applyMaskPenaltyRule1(ByteMatrix matrix) {
    int penalty = 0;
    // Only the run rule is summed here, in both directions. The block, finder-like and balance
    // rules are separate methods.
    penalty += applyMaskPenaltyRule1Internal(matrix, true);
    // Row runs and column runs are scored independently, so a cell can count in both: a dark run
    // of five across and one of five down that share a corner add 3 + 3.
    penalty += applyMaskPenaltyRule1Internal(matrix, false);
    return penalty;
  }

  /*
   * 计算给定矩阵中同颜色连续块的惩罚
   */
  static int applyMaskPenaltyRule2(ByteMatrix matrix) {
    int penalty = 0;
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    // Both loops stop one short so that x + 1 and y + 1 stay in bounds. Overlapping blocks each
    // count, so a 3x3 area of one colour gives 4 blocks, which is 12.
    for (int y = 0; y < height - 1; y++) {
      for (int x = 0; x < width - 1; x++) {
        // Colour is compared, not darkness, so a light block counts the same as a dark one.
        int value = array[y][x];
        if (value == array[y][x + 1] && value == array[y + 1][x] && value == array[y + 1][x + 1]) {
          penalty++;
        }
      }
    }
    return N2 * penalty;
  }

  /*
   * 计算在给定矩阵中是否存在与定位块相似的图案
   */
  static int applyMaskPenaltyRule3(ByteMatrix matrix) {
    int penalty = 0;
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        byte[] arrayX = array[y];
        // The x + 6 < width check guards the seven-cell read of 1011101. Four light cells before
        // or after the pattern are also required.
        if (x + 6 < width
            && arrayX[x] == 1 && arrayX[x + 1] == 0 && arrayX[x + 2] == 1 && arrayX[x + 3] == 1
            && arrayX[x + 4] == 1 && arrayX[x + 5] == 0 && arrayX[x + 6] == 1
            && (isWhiteHorizontal(arrayX, x - 4, x) || isWhiteHorizontal(arrayX, x + 7, x + 11))) {
          // A match with light margins on both sides still adds only 1, because the two margin
          // checks are joined by or.
          penalty++;
        }
        // Same test down column x. The y + 6 < height check guards the seven-cell read.
        if (y + 6 < height
            && array[y][x] == 1 && array[y + 1][x] == 0 && array[y + 2][x] == 1
            && array[y + 3][x] == 1 && array[y + 4][x] == 1 && array[y + 5][x] == 0 && array[y + 6][x] == 1
            && (isWhiteVertical(array, x, y - 4, y) || isWhiteVertical(array, x, y + 7, y + 11))) {
          penalty++;
        }
      }
    }
    // One row match and one column match give 2 * 40 = 80.
    return penalty * N3;
  }

  // 判断一行中 [from, until) 范围内是否没有深色模块
  private static boolean isWhiteHorizontal(byte[] arrayX, int from, int until) {
    // An empty range, with from not below until, returns true.
    boolean result = true;
    for (int x = from; x < until; x++) {
      // Indices outside the row count as light, so a pattern touching the left or right edge still
      // scores.
      if (x >= 0 && x < arrayX.length && arrayX[x] == 1) {
        result = false;
        break;
      }
    }
    return result;
  }

  // 判断第 x 列中 [fromY, untilY) 范围内是否没有深色模块
  private static boolean isWhiteVertical(byte[][] array, int x, int fromY, int untilY) {
    // As in the row check, an empty range returns true.
    boolean result = true;
    for (int y = fromY; y < untilY; y++) {
      // Only y is range-checked, so x must already be a valid column.
      if (y >= 0 && y < array.length && array[y][x] == 1) {
        result = false;
        break;
      }
    }
    return result;
  }

  /*
   * 计算掩码上深色/浅色比率的惩罚规则
   */
  static int applyMaskPenaltyRule4(ByteMatrix matrix) {
    int darkCells = 0;
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    for (int y = 0; y < height; y++) {
      byte[] arrayX = array[y];
      for (int x = 0; x < width; x++) {
        if (arrayX[x] == 1) {
          // Only the byte value 1 counts as dark, and every other value counts as light here.
          darkCells++;
        }
      }
    }
    // An empty matrix makes total zero, and the division below then throws ArithmeticException.
    int total = matrix.getHeight() * matrix.getWidth();
    // Integer division gives 10 points per full 5% step away from half dark. For 250 dark cells
    // out of 441: |500 - 441| * 10 / 441 = 1, so the result is 10.
    return Math.abs(darkCells * 2 - total) * 10 / total * N4;
  }

  /**
   * 如果给定位置满足该掩码图样的条件，则返回true
   * @param maskPattern 要检查的掩码
   * @param x 矩阵中的水平坐标
   * @param y 矩阵中的垂直坐标
   */
  static boolean getDataMaskBit(int maskPattern, int x, int y) {
    // The result is true where the pattern's expression is 0, and x and y are expected to be
    // non-negative. In case 5, x = 2 and y = 3 give temp = 6 and 0 + 0 = 0, so the result is true.
    // Any pattern outside 0..7 throws.
    int intermediate, temp;
    // Examples: pattern 0 at x = 1, y = 1 gives 2 & 1 = 0, true; pattern 2 at x = 4 gives 4 % 3 =
    // 1, false.
    switch (maskPattern) {
      case 0:
        intermediate = (y + x) & 0x1;
        break;
      case 1:
        intermediate = y & 0x1;
        break;
      case 2:
        intermediate = x % 3;
        break;
      case 3:
        intermediate = (y + x) % 3;
        break;
      case 4:
        // For non-negative y, y >>> 1 halves it: y = 3, x = 3 gives (1 + 1) & 1 = 0, true.
        intermediate = ((y >>> 1) + (x / 3)) & 0x1;
        break;
      case 5:
        temp = y * x;
        intermediate = (temp & 0x1) + (temp % 3);
        break;
      case 6:
        temp = y * x;
        // x = 1, y = 5 gives temp 5 and (1 + 2) & 1 = 1, false.
        intermediate = (((temp & 0x1) + (temp % 3)) & 0x1);
        break;
      case 7:
        temp = y * x;
        // x = 1, y = 3 gives temp 3 and (0 + (4 & 1)) & 1 = 0, true.
        intermediate = (((temp % 3) + ((y + x) & 0x1)) & 0x1);
        break;
      default:
        throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
    }
    return intermediate == 0;
  }

  /*
   * 使用N1惩罚规则计算N1
   */
  private static int applyMaskPenaltyRule1Internal(ByteMatrix matrix, boolean isHorizontal) {
    int numSameBitCells = 0;
    // Starting at -1 matches no cell, so the first cell always starts a run.
    int prevBit = -1;
    // When horizontal, i walks rows and j walks columns. When vertical, the two swap and cells are
    // read as array[j][i].
    int iLimit = isHorizontal ? matrix.getHeight() : matrix.getWidth();
    int jLimit = isHorizontal ? matrix.getWidth() : matrix.getHeight();
    byte[][] array = matrix.getArray();
    int penalty = 0;
    for (int i = 0; i < iLimit; i++) {
      for (int j = 0; j < jLimit; j++) {
        int bit = isHorizontal ? array[i][j] : array[j][i];
        // Light runs are penalised exactly like dark ones, since only equality with prevBit is
        // tested.
        if (bit == prevBit) {
          numSameBitCells++;
        } else {
          // A run is scored when the colour changes: six light cells then a dark one score 3 + (6
          // - 5) = 4 at the dark cell.
          if (numSameBitCells >= 5) {
            // A run of 5 scores 3 and each extra cell adds 1, so a run of 7 scores 5.
            penalty += N1 + (numSameBitCells - 5);
          }
          numSameBitCells = 1; // 新运行从这一点开始。
          prevBit = bit;
        }
      }
      // A run reaching the end of a line has no colour change to close it, so it is scored here.
      if (numSameBitCells >= 5) {
        penalty += N1 + (numSameBitCells - 5);
      }
      // prevBit is kept, but a count of 0 means a line starting with the same colour still begins
      // a run at 1.
      numSameBitCells = 0; // 在检查新的一行之前清除
    }
    return penalty;
  }

}
