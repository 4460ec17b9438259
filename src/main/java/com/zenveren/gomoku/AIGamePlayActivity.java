/*
 * Runs a gomoku game against a computer player on top of PlayActivity's shared board, timer and
 * sprite stage. After each move, resumeTurn decides whether the computer or the person moves next.
 * On the computer's turn, pickBestMove scores every empty cell by the five-cell windows through it
 * and picks randomly among the top scores. Outside rule 1 it also rejects double-threat cells,
 * then plays the stone after a one-second reveal animation. When the animation ends, the move is
 * placed and evaluated, and play either continues or ends in a dialog that can open the result
 * screen. aiTurn is kept across recreation and in saved games.
 */
package com.zenveren.gomoku;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.belverex.Sprite;

public class AIGamePlayActivity extends PlayActivity {
    /**
     * True when the computer plays black: it moves whenever gameState.blackTurn equals this value,
     * so false makes it play white.
     */
    private boolean aiTurn;
    /**
     * Flattens the 15x15 board row by row, so row i, column j lands at index i*15+j; for example,
     * row 2, column 3 becomes index 33. The result screen gets the board with the players, rule
     * and text, and this activity finishes, leaving only the result screen.
     */
    private void showResult(String resultString){
        Intent intent = new Intent(this,GamePlayResultActivity.class);
        int[] boardState = new int[15*15];
        for(int i=0;i<15;i++){
            for(int j=0;j<15;j++){
                boardState[i*15+j]=gameState.board[i][j];
            }
        }
        intent.putExtra("board",boardState);
        intent.putExtra("result_text",resultString);
        intent.putExtra("player_black",playerBlack);
        intent.putExtra("player_white",playerWhite);
        intent.putExtra("rule",rule);
        startActivity(intent);
        finish();
    }
    /**
     * turn is the number of the move about to be played; odd numbers are black's moves, as the
     * sprite choice in pickBestMove shows.
     */
    private void makeAiMove(final int[][] board, final int turn) {
        pickBestMove(board, turn);
    }
    /**
     * x is the column and y the row. Returns true when the stone at (x, y) lines up with a
     * threePatterns entry in at least two of the four directions.
     */
    private boolean isDoubleThreat(final int[][] board,int x,int y,int turn){
        // At most one match counts per direction, so the result is true only when two or more of
        // the four lines each match some pattern.
        int threatCount = 0;
        for (int n = 0; n < 4; n++) {
            // The four directions, as (dx, dy), are (1,-1), (0,1), (1,1) and (1,0): both
            // diagonals, the vertical and the horizontal.
            int deltax = n == 0 ? 1 : (n == 1 ? 0 : (n == 2 ? 1 : 1));
            int deltay = n == 0 ? -1 : (n == 1 ? 1 : (n == 2 ? 1 : 0));
            //게임 판 모양, 누구의 차례인지에 따라서 왼쪽, 위쪽, 왼쪽 위, 오른쪽 위 네 부분을 검사.
            //공격과 수비 부분 모두 고려해서 판단.
            int line = 0;
            // Packs the 11 cells from five before to five after (x, y) into 22 bits, two per cell.
            // Empty is 0, a stone of the mover's colour is 1, and an opponent stone or a point off
            // the board is 2. The line shifts left after every cell but the last, so the first
            // cell ends up in the highest two bits.
            for (int k = 0; k < 11; k++) {
                // The centre always counts as the mover's own stone, so an empty cell is tested as
                // if the stone were already there.
                if (k == 5) {
                    line |= 1;
                } else {

                    if (x + (k - 5) * deltax < 0 || y + (k - 5) * deltay < 0 ||
                            x + (k - 5) * deltax >= board[y].length ||
                            y + (k - 5) * deltay >= board.length) {
                        line |= 2;
                    } else {
                        if (board[y + (k - 5) * deltay][x + (k - 5) * deltax] == 0) {
                            ;
                        } else if (board[y + (k - 5) * deltay][x + (k - 5) * deltax] % 2 == turn % 2) {
                            line |= 1;
                        } else {
                            line |= 2;
                        }
                    }
                }
                if (k<10)
                    line <<= 2;
            }
            for (int i = 0; i < threePatterns.length; i++) {
                // A pattern matches when OR-ing its first value into line gives exactly its second
                // value. Every bit of line must then lie within the second value, and the first
                // value plus line must cover all of it.
                if ((threePatterns[i][0] | line) == threePatterns[i][1]) {
                    threatCount++;
                    break;
                }
            }

        }
        return threatCount>=2;
    }
    private void pickBestMove(final int[][] board,int turn){
        final int[][] score = new int[15][15];
        //보드의 모양이랑 누구의 차례인지에 따라서 빈칸일 때 점수 계산.
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 15; col++) {
                score[row][col] = 0;
            }
        }
        // Each empty cell (row i, column j) is scored by every five-cell window that contains it,
        // in four directions, as (dx, dy): (1,1), (0,1), (1,-1) and (1,0).
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {
                if (board[i][j] == 0) {
                    int dx, dy;
                    for (int n = 0; n < 4; n++) {
                        {
                            if (n == 0) {dx = 1;dy = 1;}
                            else if (n == 1) {dx = 0;dy = 1;}
                            else if (n == 2) {dx = 1;dy = -1;}
                            else {dx = 1;dy = 0;}
                        }
                        // k slides the window, which starts k-4 steps before the cell and ends k
                        // steps after it, so k=0 ends at the cell and k=4 starts at it. Windows
                        // whose start or end is off the board are skipped, which keeps every cell
                        // read below on the board.
                        for (int k = 0; k < 5; k++) {
                            int l_j = j + dx * (k - 4);
                            int l_i = i + dy * (k - 4);
                            if (l_j < 0 || l_i < 0 || l_j >= 15 || l_i >= 15) ;//범위 초과
                            else {
                                int cand_j = j + dx * k, cand_i = i + dy * k;
                                if (cand_j < 0 || cand_i < 0 || cand_j >= 15 || cand_i >= 15) ;
                                else {
                                    //여기서 연결 조건 맞추기위해서 필요없는 부분 제거(양쪽 다 막혔을때(장목 등으로 오목 안되는 경우 포함))
                                    boolean isLeftBlocked;
                                    boolean isRightBlocked;
                                    // Outside rule 1, the cells just before and after the window
                                    // are checked. Despite the names, isLeftBlocked ends up true
                                    // when one of the mover's own stones sits next to either end,
                                    // and isRightBlocked when an opponent stone does. Filling the
                                    // window beside an own stone would join a run longer than
                                    // five.
                                    if(rule!= 1) {
                                        //장목(금수)일때가 아닌경우
                                        int left_j = l_j - dx, left_i = l_i - dy;
                                        int right_j = cand_j + dx, right_i = cand_i + dy;
                                        if (left_j < 0 || left_i < 0 || left_j >= 15 || left_i >= 15 || board[left_i][left_j] == 0) {
                                            isLeftBlocked = false;
                                            isRightBlocked = false;
                                        } else if (board[left_i][left_j] % 2 != turn % 2) {
                                            isLeftBlocked = false;
                                            isRightBlocked = true;
                                        } else {
                                            isLeftBlocked = true;
                                            isRightBlocked = false;
                                        }
                                        if (right_j < 0 || right_i < 0 || right_j >= 15 || right_i >= 15 || board[right_i][right_j] == 0) {
                                        } else if (board[right_i][right_j] % 2 == turn % 2) {
                                            isLeftBlocked = true;
                                        } else {
                                            isRightBlocked = true;
                                        }
                                    }else{
                                        isLeftBlocked=false;
                                        isRightBlocked=false;
                                    }
                                    // A window bordered by both an own stone and an opponent stone
                                    // adds nothing.
                                    if(isLeftBlocked&&isRightBlocked){
                                        continue;
                                    }
                                    // filledVector counts the mover's stones in the window, and
                                    // emptyVector, despite its name, counts the opponent's.
                                    int filledVector = 0, emptyVector = 0;

                                    for (int l = 0; l < 5; l++) {
                                        if (board[l_i + l * dy][l_j + l * dx] == 0) ;
                                        else if (board[l_i + l * dy][l_j + l * dx] % 2 == turn % 2) filledVector++;
                                        else emptyVector++;
                                    }

                                    //여기서 공격(나) / 수비(상대)에 따라서 가중치 달라야함.
                                    if (!isLeftBlocked && emptyVector == 0) {
                                        if (filledVector == 0) score[i][j]++;
                                        else if (filledVector == 1) score[i][j] += 100;
                                        else if (filledVector == 2) score[i][j] += 10000;
                                        else if (filledVector == 3) score[i][j] += 1000000;
                                        else if (filledVector == 4) score[i][j] += 100000000;
                                    } else if (!isRightBlocked && filledVector == 0) {
                                        if (emptyVector == 1) score[i][j] += 10;
                                        else if (emptyVector == 2) score[i][j] += 1000;
                                        else if (emptyVector == 3) score[i][j] += 100000;
                                        else if (emptyVector == 4) score[i][j] += 10000000;
                                    }
                                }
                            }
                        }
                    }

                } else {
                    // Occupied cells get -100, below the starting max of -1, so they are never
                    // selected.
                    score[i][j] = -100;
                }
            }
        }
        // Each pass collects every cell tied at the highest score, rows in best and columns in
        // bestj, and picks one at random, so equal moves vary between games.
        while(true) {
            int[] best = new int[15 * 15];
            int[] bestj = new int[15 * 15];
            int max = -1;
            int bestNum = 0;
            for (int i = 0; i < 15; i++) {
                for (int j = 0; j < 15; j++) {
                    if (score[i][j] > max) {
                        max = score[i][j];
                        best[0] = i;
                        bestj[0] = j;
                        bestNum = 1;
                    } else if (score[i][j] == max) {
                        int idx = bestNum++;
                        best[idx] = i;
                        bestj[idx] = j;
                    }
                }
            }
            int chosenIndex = (int) (Math.random() * bestNum);
            int besti = best[chosenIndex];
            int bestj_chosen = bestj[chosenIndex];
            // Outside rule 1, a chosen cell that would make two threats is given -1 and the search
            // repeats. Once every empty cell has been rejected, max stays -1 and the rejected
            // cells are collected as ties with it. The max>=0 guard then lets one of them through,
            // so the loop ends.
            if(rule!=1&&max>=0&&isDoubleThreat(board,bestj_chosen,besti,turn)){
                score[besti][bestj_chosen]=-1;
                continue;
            }
            final int x = bestj_chosen;
            final int y = besti;
            // Odd move numbers are drawn as black stones. The sprite is placed hidden on the stage
            // and becomes visible only when the one-second effect starts.
            StoneSprite effect = new StoneSprite((turn%2==1)?blackStoneImage:whiteStoneImage,(turn%2==1));
            effect.setVisible(false);
            stage.setCell(effect,y,x);
            animations.add(new TimedEffect(effect, 1.0F, new TimedEffect.EffectListener() {

                @Override
                public void onStart(final Sprite sprite) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sprite.setVisible(true);
                        }
                    });
                }

                @Override
                public void onEnd(Sprite sprite) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The stone goes on the board only after the animation; evaluateMove
                            // then reports the outcome of the move at column x, row y.
                            placeStone(y, x);
                            int evaluateResult = evaluateMove(gameState.board, x, y);
                            // Code 1 means the mover made five and wins. Code 3 means the mover
                            // made a double three and loses, so the winner code is flipped. Code 2
                            // only warns about a long stone, and -1 is a draw with no empty cell
                            // left. Input is switched off before every ending. Any other code
                            // passes the turn; default sitting between the cases does not change
                            // which values it catches, since every case ends with break.
                            switch(evaluateResult){
                                case 1:
                                    gameState.inputEnabled=false;
                                    showResult(gameState.blackTurn?1:2, gameState.blackTurn ? getString(R.string.five_stones_in_a_row,playerBlack) : getString(R.string.five_stones_in_a_row,playerWhite));
                                    break;
                                case 3:
                                    gameState.inputEnabled=false;
                                    showResult(gameState.blackTurn?2:1,gameState.blackTurn? getString(R.string.placed_double_three,playerBlack) : getString(R.string.placed_double_three,playerWhite));
                                    break;
                                default:
                                    switchTurn();
                                    resumeTurn();
                                    break;
                                case 2:
                                    Toast.makeText(AIGamePlayActivity.this, R.string.long_stone,Toast.LENGTH_SHORT).show();
                                    switchTurn();
                                    resumeTurn();
                                    break;
                                case -1:
                                    gameState.inputEnabled=false;
                                    showResult(0,getString(R.string.there_is_no_empty_place));
                                    break;
                            }
                        }
                    });
                }
            }));
            break;
        }
    }
    /**
     * Starts a fresh turn timer, numbered with the upcoming move, when a time limit is set. It
     * then either lets the computer move or reopens input for the person.
     */
    @Override
    void resumeTurn(){
        if(timeLimit!=0){
            turnTimer = new TurnTimer(gameState.moveCount+1);
            turnTimer.start();
        }


        if(gameState.blackTurn==aiTurn){
            makeAiMove(gameState.board,gameState.moveCount+1);
        }
        else{
            gameState.inputEnabled=true;
        }
    }
    /**
     * Codes 1 and 2 name the winning colour, black and white, and any other code is a draw. The
     * title is worded from the person's side by flipping on aiTurn. The dialog cannot be
     * dismissed, so the person must either open the result screen or quit.
     */
    @Override
    void showResult(int code,String resultText){
        saveButton.setVisibility(View.GONE);
        turnTimeProgressBar.setVisibility(View.GONE);
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        if(code==1){
            builder.setTitle(aiTurn?R.string.you_lose : R.string.you_win);
        }else if(code==2){
            builder.setTitle(aiTurn?R.string.you_win : R.string.you_lose);
        }else {
            builder.setTitle(R.string.draw);
        }
        builder.setMessage(resultText);
        builder.setPositiveButton(R.string.check_result, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showResult(resultText);
            }
        });
        builder.setNegativeButton(R.string.quit_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Returns an editor on the ai_mode_save_data preferences with ai_turn already put; nothing is
     * stored until the caller commits or applies it.
     */
    @Override
    SharedPreferences.Editor getSaveEditor() {
        return getSharedPreferences("ai_mode_save_data", MODE_PRIVATE).edit()
                .putBoolean("ai_turn", aiTurn);
    }

    /**
     * Keeps aiTurn across recreation; onCreate prefers this value over the launching intent's
     * extra.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ai_turn", aiTurn);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ai_mode);
        Intent intent = getIntent();
        // aiTurn comes from the saved bundle after recreation, else from the intent, and defaults
        // to false, meaning the computer plays white.
        if(savedInstanceState!=null){
            aiTurn=savedInstanceState.getBoolean("ai_turn",false);
        }else {
            aiTurn = intent.getBooleanExtra("ai_turn", false);
        }
        // If the computer's colour is to move, input stays off and resumeTurn starts its move at
        // once; otherwise the person moves first.
        if(gameState.blackTurn == aiTurn){
            gameState.inputEnabled = false;
            resumeTurn();
        }
        else
            gameState.inputEnabled=true;

    }
}
