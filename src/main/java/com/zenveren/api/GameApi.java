package com.zenveren.api;

import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.zenveren.api.model.KickGuestRequest;
import com.zenveren.api.model.SetReadyRequest;
import com.zenveren.api.model.SetReadyResponse;
import com.zenveren.api.model.SetRuleRequest;
import com.zenveren.api.model.SetRuleResponse;
import com.zenveren.api.model.UpdateFcmTokenRequest;
import com.zenveren.api.model.UpdateFcmTokenResponse;
import com.zenveren.api.model.KickGuestResponse;
import com.zenveren.api.model.DeleteGameResponse;
import com.zenveren.api.model.EmptyResponse;
import com.zenveren.api.model.CreateBoardRequest;
import com.zenveren.api.model.BoardResponse;
import com.zenveren.api.model.GuestChatRequest;
import com.zenveren.api.model.GuestChatResponse;
import com.zenveren.api.model.JoinGameRequest;
import com.zenveren.api.model.JoinGameResponse;
import com.zenveren.api.model.HostChatRequest;
import com.zenveren.api.model.HostChatResponse;
import com.zenveren.api.model.CreateGameRequest;
import com.zenveren.api.model.CreateGameResponse;
import com.zenveren.api.model.GuestLoseRequest;
import com.zenveren.api.model.GuestStoneRequest;
import com.zenveren.api.model.GuestStoneResponse;
import com.zenveren.api.model.HostLoseRequest;
import com.zenveren.api.model.HostStoneRequest;
import com.zenveren.api.model.HostStoneResponse;
import com.zenveren.api.model.RegisterUserRequest;
import com.zenveren.api.model.RegisterUserResponse;
import com.zenveren.api.model.UpdateGuestRequest;
import com.zenveren.api.model.UpdateGuestResponse;
import com.zenveren.api.model.UpdateHostRequest;
import com.zenveren.api.model.UpdateHostResponse;

/*
 * Client interface for the game backend endpoints.
 */
@Service(a = "https://game-api.example/publish")
public interface GameApi {
    /**
     * 
     * 
     * @param body Request body
     * @return SetReadyResponse
     */
    @Operation(a = "PUT", b = "/game")
    SetReadyResponse setReady(SetReadyRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return SetRuleResponse
     */
    @Operation(a = "PUT", b = "/game/rule")
    SetRuleResponse setRule(SetRuleRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return UpdateFcmTokenResponse
     */
    @Operation(a = "PUT", b = "/user/fcm-token")
    UpdateFcmTokenResponse updateFcmToken(UpdateFcmTokenRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return KickGuestResponse
     */
    @Operation(a = "DELETE", b = "/game/guest")
    KickGuestResponse kickGuest(KickGuestRequest body);
    /**
     * 
     * 게임 삭제
     * @return DeleteGameResponse
     */
    @Operation(a = "DELETE", b = "/game")
    DeleteGameResponse deleteGame();
    /**
     * 
     * 
     * @param body Request body
     * @return EmptyResponse
     */
    @Operation(a = "POST", b = "/game/guest/lose")
    EmptyResponse reportGuestLose(GuestLoseRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return EmptyResponse
     */
    @Operation(a = "POST", b = "/game/host/lose")
    EmptyResponse reportHostLose(HostLoseRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return BoardResponse
     */
    @Operation(a = "POST", b = "/game/board")
    BoardResponse createBoard(CreateBoardRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return GuestChatResponse
     */
    @Operation(a = "POST", b = "/game/guest/chat")
    GuestChatResponse sendGuestChat(GuestChatRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return JoinGameResponse
     */
    @Operation(a = "POST", b = "/game/guest")
    JoinGameResponse joinGame(JoinGameRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return HostChatResponse
     */
    @Operation(a = "POST", b = "/game/host/chat")
    HostChatResponse sendHostChat(HostChatRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return CreateGameResponse
     */
    @Operation(a = "POST", b = "/game")
    CreateGameResponse createGame(CreateGameRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return GuestStoneResponse
     */
    @Operation(a = "POST", b = "/game/guest/stone")
    GuestStoneResponse placeGuestStone(GuestStoneRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return HostStoneResponse
     */
    @Operation(a = "POST", b = "/game/host/stone")
    HostStoneResponse placeHostStone(HostStoneRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return RegisterUserResponse
     */
    @Operation(a = "POST", b = "/user")
    RegisterUserResponse registerUser(RegisterUserRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return UpdateGuestResponse
     */
    @Operation(a = "PUT", b = "/game/guest")
    UpdateGuestResponse updateGuest(UpdateGuestRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return UpdateHostResponse
     */
    @Operation(a = "PUT", b = "/game/host")
    UpdateHostResponse updateHost(UpdateHostRequest body);
}
