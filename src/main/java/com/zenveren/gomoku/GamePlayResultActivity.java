package com.zenveren.gomoku;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belverex.Animation;
import com.belverex.Graphic2dRenderView;
import com.belverex.GraphicsCanvas;
import com.belverex.Scene;
import com.belverex.Sprite;
import com.belverex.Texture;
import com.belverex.TileGrid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//게임이 끝난 다음 돌을 찍어볼수 있는 창
public class GamePlayResultActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener, Graphic2dRenderView.Renderer {
    private AdView adView;
    private Graphic2dRenderView renderView;//그래픽렌더뷰
    private TileGrid stageLayer;//돌이 놓이는 그래픽 레이어
    private TileGrid pointerLayer;//포인터 그래픽 레이어
    private Texture boardImage,blackStoneImage,whiteStoneImage,pointerImage;
    private TextView resultText,stateText,blackPlayerText,whitePlayerText;//승자가 있다면 승자를, 무승부라면 무승부 메시지를 띄우는 텍스트뷰
    private ImageButton rightButton,leftButton;//좌측 이전수로, 우측 다음수로 가는 버튼
    private int moveCount,currentMove,ruleType;//총 수, 현재 수, 설정된 규칙
    private int cursorX,cursorY;//포인터의 x,y좌표
    private int[][] initialBoard;
    private int[][] moveBoard;
    private SoundPool soundPool;//돌놓는 소리
    private int stoneSoundId;//돌놓는 소리 id
    // Taps add animations on the UI thread while the render thread steps them.
    List<Animation> animations=Collections.synchronizedList(new ArrayList<Animation>());//대기중인 애니메이션

    //쌍삼 판정을 위한 확인용 데이터들 ({무시할 비트 마스크, 일치해야 하는 값})
    static int[][] THREE_PATTERNS={ //칸마다 2비트, 00:아무것도 없는 상태, 01:나와 같은색 흑/백에 따라 b,w 10:상대방의색 또는 보드 밖
            {3670063,3675439},
            {4063243,4068619},
            {4063243,4064587},
            {4161538,4162882},
            {4161538,4162834},
            {4161538,4162642},
            {2097343,2118847},
            {3670063,3691567},
            {2097343,2167999},
            {2097343,2180287},
    };

    //cursorX,cursorY 좌표에 해당하는 돌을 기준으로 해당 좌표의 돌을 중심으로 기준선상에 있는 돌의 개수
    private int countStones(int[][] board,int cursorX,int cursorY,int dx,int dy) {
        int count=1;
        if(cursorX+dx>=0&&cursorY+dy>=0&&cursorX+dx<15&&cursorY+dy<15&&board[cursorY+dy][cursorX+dx]!=0&&(board[cursorY+dy][cursorX+dx]%2==board[cursorY][cursorX]%2))
            count+=countStones(board,cursorX+dx,cursorY+dy,dx,dy);
        return count;
    }

    //넣은 수에 따른 게임 상태 판단
    int checkWinState(int type,int[][] board,int cursorX,int cursorY){
        int length=longestLine(board, cursorX, cursorY);
        boolean is_overline;
        if(length>5){//장목인 경우
            // Rule type 1 allows lines longer than five to win; any other rule turns them into the
            // overline result 2.
            if(type==1)return 1;//장목 허용인경우 승리
            is_overline=true;
        }else{
            if(length==5)return 1;//오목이면 승리
            is_overline=false;
        }
        boolean full_stone=true;

        //쌍삼일경우
        if(type==2&&isDoubleThree(board, cursorX, cursorY)){
            return 3;
        }
        //빈칸이 없는 경우
        for (int i = 0; i < board.length&&full_stone; i++) {
            for (int j = 0; j < board[i].length; j++) {
                if(board[i][j]==0)full_stone=false;
            }
        }
        if(full_stone){
            return -1;
        }
        //장목일 경우
        if(is_overline){
            return 2;
        }

        return 0;
    }


    @Override
    public void update(float deltaTime, Scene scene) {
        // i is decremented after a removal so the next element, which shifts into slot i, is not
        // skipped.
        for (int i = 0; i < animations.size(); i++) {
            if(animations.get(i).update(deltaTime)){//애니메이션이 끝났다면
                animations.remove(i--);//대기중인 애니메이션 리스트에서 제거
            }
        }
    }

    @Override
    public void attachCanvas(GraphicsCanvas canvas) {
        boardImage=canvas.loadBitmap("board.png", Texture.TextureFormat.ARGB8888);//테이블판 이미지 로드
        blackStoneImage=canvas.loadBitmap("black.png", Texture.TextureFormat.ARGB8888);//검은색돌 이미지 로드
        whiteStoneImage=canvas.loadBitmap("white.png", Texture.TextureFormat.ARGB8888);//흰색돌 이미지 로드
        pointerImage=canvas.loadBitmap("pointer.png", Texture.TextureFormat.ARGB8888);//포인터 이미지 로드
    }

    @Override
    public void attachScene(Scene scene) {
        stageLayer.setTexture(boardImage);
        scene.addSprite(stageLayer);//테이블판 스프라이트 설정
        scene.addSprite(pointerLayer);//포인터 스프라이트 설정
    }


    /**
     * Reports double-three when at least two of the four lines through (x, y) each match some
     * pattern; each line is counted at most once.
     */
    boolean isDoubleThree(int[][]board,int x,int y){
        boolean is_black=board[y][x]%2==1;

        int count=0;
        OUTER: for (int i = 0; i < 4; i++) {
            int dx;
            int dy;

            if(i==0){// / 대각선
                dx=1;
                dy=-1;}
            else if(i==1){// | 세로선
                dx=0;
                dy=1;
            }
            else if(i==2){// \ 대각선
                dx=1;
                dy=1;
            }
            else{ // - 가로선
                dx=1;
                dy=0;
            }

            int line=0;

            //line에 돌의 상태를 비트단위로 표시함
            //00은 아무것도 없는경우, 01은 나와 같은색, 10은 나와 반대되는 색 또는 보드 밖을 표시
            for (int j = 0; j < 11; j++) {

                // j runs 0 to 10, so the offset runs -5 to +5. For the "/" line the step (1, -1)
                // goes up and to the right.
                int cell_x=x+(j-5)*dx;
                int cell_y=y+(j-5)*dy;
                if(cell_x<0||cell_y<0||cell_x>=board[y].length||cell_y>=board.length)line|=0b10;//배열 범위를 넘어간 경우
                else if(board[cell_y][cell_x]!=0){//돌이 있는 경우
                    if((board[cell_y][cell_x]%2==1)==is_black)line|=0b01;//나와 같은색 돌
                    else line|=0b10;//상대방 돌
                }
                // No shift after the last cell, so cell j=10 lands in the low bits and cell j=0 in
                // bits 20-21.
                if(j<10)line<<=2;
            }

            for (int j = 0; j < THREE_PATTERNS.length; j++) {//내가 사용자 타입에 따라서 아래 조건에 충족하는지 확인
                if((line|THREE_PATTERNS[j][0])==THREE_PATTERNS[j][1]){
                    count++;
                    continue OUTER;
                }
            }
        }
        return count>=2;
    }


    /**
     * For each of the four axes it adds both directions and subtracts 1, because the centre stone
     * is counted twice.
     */
    int longestLine(int[][] board,int x,int y){
        int diagonal=countStones(board,x,y,-1,-1)+countStones(board,x,y,1,1)-1;
        int horizontal=countStones(board,x,y,-1,0)+countStones(board,x,y,1,0)-1;
        int antiDiagonal=countStones(board,x,y,1,-1)+countStones(board,x,y,-1,1)-1;
        int vertical=countStones(board,x,y,0,-1)+countStones(board,x,y,0,1)-1;
        return Math.max(Math.max(diagonal,horizontal),Math.max(antiDiagonal,vertical));
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.goto_main_button://메인버튼을 누른경우
                finish();//현재 액티비티 종료, 다시 메인액티비티로 진입
                break;
            case R.id.left_button://좌측버튼 누른경우
                // currentMove runs from 0 to moveCount, and the two buttons are enabled or
                // disabled to keep it inside that range.
                if(currentMove<=0)return;//첫수부터면 좌측버튼 동작 안함
                if(currentMove==moveCount){//마지막수라면
                    rightButton.setEnabled(true);//우측버튼 활성화
                }
                currentMove--;//이전수로
                // Undoes the move being left; moveBoard only ever holds moves 1..currentMove.
                moveBoard[cursorY][cursorX]=0;
                pointerLayer.clearCell(cursorY,cursorX);//현재 위치 포인터를 없앰
                stageLayer.clearCell(cursorY,cursorX);//현재 놓아진 돌을 없앰

                if(currentMove==0) {//현재 수가 첫수라면 좌측버튼 비활성화
                    leftButton.setEnabled(false);
                    return;
                }

                //이전수의 현재 좌표 저장
                for (int i = 0; i < 15; i++) {
                    for (int j = 0; j < 15; j++) {
                        if(initialBoard[i][j]==currentMove) {
                            cursorX = j;
                            cursorY = i;
                        }
                    }
                }

                stageLayer.clearCell(cursorY,cursorX);//이전수의 돌을 다시 놓기 위해 기존 돌을 날림

                //이전수의 좌표에 돌을 새로 놓음
                pointerLayer.addCell(pointerImage,cursorY,cursorX);//새로운 좌표를 지정함

                //현재 수에 해당하는 색상의 돌을 놓음
                StoneSprite sprite=new StoneSprite(currentMove%2==1?blackStoneImage:whiteStoneImage,currentMove%2==1);//새로 돌을 놓음
                stageLayer.setCell(sprite,cursorY,cursorX);

                animations.add(new TimedEffect(sprite, 0.0f, new TimedEffect.EffectListener() {//애니메이션 추가
                    @Override
                    public void onStart(Sprite target) {

                    }

                    @Override
                    public void onEnd(Sprite target) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                soundPool.play(stoneSoundId,0.5f,0.5f,0,0,1.0f);//소리 재생
                            }
                        });
                    }
                }));


                //현재 게임 승리 상태 표시
                switch (checkWinState(ruleType,moveBoard,cursorX,cursorY)){
                    case -1:
                        stateText.setText(R.string.online_game_result_activity_state_draw);//무승부
                        break;
                    case 2://장목
                        stateText.setText(R.string.online_game_result_activity_state_overline);
                        break;
                    case 1://승리
                        stateText.setText(R.string.online_game_result_activity_state_win);
                        break;
                    case 3://쌍삼
                        stateText.setText(R.string.online_game_result_activity_state_double_three);
                        break;
                    case 0://대기
                        stateText.setText(null);
                        break;
                }
                break;
            case R.id.right_button://우측 버튼을 누른 경우
                if(currentMove>=moveCount)return;//마지막수라면 우클릭 동작 안함
                // At move 0 there is no pointer to clear, and going forward from 0 turns the left
                // button back on.
                if(currentMove!=0)pointerLayer.clearCell(cursorY,cursorX);//첫수가 아닌 경우에만 포인터 이미지를 날림
                else leftButton.setEnabled(true);//첫수라면 좌측버튼 활성화
                currentMove++;//다음수로

                for (int i = 0; i < 15; i++) {
                    for (int j = 0; j < 15; j++) {
                        if(initialBoard[i][j]==currentMove) {
                            cursorX = j;
                            cursorY = i;
                        }
                    }
                }
                // moveBoard has to hold this move before checkWinState runs, because the result is
                // measured from this stone.
                moveBoard[cursorY][cursorX]=currentMove;
                pointerLayer.addCell(pointerImage,cursorY,cursorX);//포인터 좌표 변경



                //마지막 수라면
                if(currentMove==moveCount){
                    rightButton.setEnabled(false);//우측 버튼을 비활성화
                }
                sprite=new StoneSprite(currentMove%2==1?blackStoneImage:whiteStoneImage,currentMove%2==1);//새로 돌을 놓음
                stageLayer.setCell(sprite,cursorY,cursorX);
                animations.add(new TimedEffect(sprite, 0.0f, new TimedEffect.EffectListener() {//애니메이션 추가
                    @Override
                    public void onStart(Sprite target) {

                    }

                    @Override
                    public void onEnd(Sprite target) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                soundPool.play(stoneSoundId,0.5f,0.5f,0,0,1.0f);//소리 재생
                            }
                        });
                    }
                }));

                //현재 게임 승리 상태 표시
                switch (checkWinState(ruleType,moveBoard,cursorX,cursorY)){
                    case -1://무승부
                        stateText.setText(R.string.online_game_result_activity_state_draw);
                        break;
                    case 2://장목
                        stateText.setText(R.string.online_game_result_activity_state_overline);
                        break;
                    case 1://승리
                        stateText.setText(R.string.online_game_result_activity_state_win);
                        break;
                    case 3://쌍삼
                        stateText.setText(R.string.online_game_result_activity_state_double_three);
                        break;
                    case 0://대기
                        stateText.setText(null);
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_result);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//꺼짐방지 설정
        adView=findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        renderView=findViewById(R.id.result_render);//그래픽 렌더뷰 저장
        resultText=findViewById(R.id.result_text_view);//결과내용 저장
        rightButton=findViewById(R.id.right_button);
        leftButton=findViewById(R.id.left_button);
        stateText=findViewById(R.id.state_text_view);
        Button gotoMainButton=findViewById(R.id.goto_main_button);
        blackPlayerText=findViewById(R.id.player_black_text_view);
        whitePlayerText=findViewById(R.id.player_white_text_view);
        //스테이지 레이어 생성
        stageLayer=new TileGrid(boardImage, 1200, 1200, 15, 15, "stage");
        stageLayer.setPosition(0, 0);
        //포인터 레이어 생성
        pointerLayer=new TileGrid(boardImage, 1200, 1200, 15, 15, "pointer_board");
        pointerLayer.setPosition(0, 0);

        ((Graphic2dRenderView) findViewById(R.id.result_render)).setRenderer(this);
        soundPool=new SoundPool(3, AudioManager.STREAM_MUSIC,0);
        stoneSoundId=soundPool.load(this,R.raw.stone_dropping,1);//소리파일 로드
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        gotoMainButton.setOnClickListener(this);
        initialBoard=new int[15][15];//초기보드
        moveBoard=new int[15][15];//수를 놓는 용도의 보드
        moveCount=0;
        //초기 보드 설정
        for (int i = 0; i < 15; i++) {//이전게임의 list를 받아와서 돌을 배치함
            for (int j = 0; j < 15; j++) {
                // Expects the "board" extra to hold 225 ints in row-major order, 15 per row. It
                // fetches the array again for every cell.
                initialBoard[i][j]=getIntent().getIntArrayExtra("board")[i*15+j];//보드 저장
                moveBoard[i][j]=initialBoard[i][j];//보드 저장
                // The largest move number gives the total count, and its cell starts the pointer,
                // since the replay opens at the final position.
                if(moveCount<initialBoard[i][j]){
                    moveCount=initialBoard[i][j];//총 수 저장
                    cursorX=j;
                    cursorY=i;//좌표 저장
                }
                if(initialBoard[i][j]!=0){//빈칸이 아닌경우
                    stageLayer.setCell(new StoneSprite(initialBoard[i][j]%2==1?blackStoneImage:whiteStoneImage,(initialBoard[i][j])%2==1),i,j);//스테이지 레이어 최신화
                }
            }
        }
        currentMove=moveCount;
        pointerLayer.addCell(pointerImage,cursorY,cursorX);//포인터 이미지 저장
        resultText.setText(getIntent().getStringExtra("result_text"));//결과 텍스트 설정
        rightButton.setEnabled(false);

        //기타 변수 초기화
        ruleType=getIntent().getIntExtra("rule",0);

        blackPlayerText.setText(getIntent().getStringExtra("player_black"));//블랙플레이어 텍스트 적용
        whitePlayerText.setText(getIntent().getStringExtra("player_white"));//화이트플레이어 텍스트 적용
    }

    @Override
    protected void onDestroy() {
        // Sound and textures are released before super, and textures are skipped when onLoad never
        // ran.
        soundPool.release();//사운드풀 메모리해제
        if(boardImage!=null)boardImage.recycle();
        if(blackStoneImage!=null)blackStoneImage.recycle();
        if(whiteStoneImage!=null)whiteStoneImage.recycle();
        if(pointerImage!=null)pointerImage.recycle();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        renderView.stop();//뷰 일시정지
    }

    @Override
    public void onResume() {
        super.onResume();
        renderView.start();//뷰 재개
    }

}
