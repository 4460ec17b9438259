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
@Service(endpoint = "https://game-api.example/publish")
public interface GameApi {
    /**
     * 
     * 
     * @param body Request body
     * @return SetReadyResponse
     */
    @Operation(path = "/game", method = "PUT")
    SetReadyResponse setReady(SetReadyRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return SetRuleResponse
     */
    @Operation(path = "/game/rule", method = "PUT")
    SetRuleResponse setRule(SetRuleRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return UpdateFcmTokenResponse
     */
    @Operation(path = "/user/fcm-token", method = "PUT")
    UpdateFcmTokenResponse updateFcmToken(UpdateFcmTokenRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return KickGuestResponse
     */
    @Operation(path = "/game/guest", method = "DELETE")
    KickGuestResponse kickGuest(KickGuestRequest body);
    /**
     * 
     * 게임 삭제
     * @return DeleteGameResponse
     */
    @Operation(path = "/game", method = "DELETE")
    DeleteGameResponse deleteGame();
    /**
     * 
     * 
     * @param body Request body
     * @return EmptyResponse
     */
    @Operation(path = "/game/guest/lose", method = "POST")
    EmptyResponse reportGuestLose(GuestLoseRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return EmptyResponse
     */
    @Operation(path = "/game/host/lose", method = "POST")
    EmptyResponse reportHostLose(HostLoseRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return BoardResponse
     */
    @Operation(path = "/game/board", method = "POST")
    BoardResponse createBoard(CreateBoardRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return GuestChatResponse
     */
    @Operation(path = "/game/guest/chat", method = "POST")
    GuestChatResponse sendGuestChat(GuestChatRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return JoinGameResponse
     */
    @Operation(path = "/game/guest", method = "POST")
    JoinGameResponse joinGame(JoinGameRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return HostChatResponse
     */
    @Operation(path = "/game/host/chat", method = "POST")
    HostChatResponse sendHostChat(HostChatRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return CreateGameResponse
     */
    @Operation(path = "/game", method = "POST")
    CreateGameResponse createGame(CreateGameRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return GuestStoneResponse
     */
    @Operation(path = "/game/guest/stone", method = "POST")
    GuestStoneResponse placeGuestStone(GuestStoneRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return HostStoneResponse
     */
    @Operation(path = "/game/host/stone", method = "POST")
    HostStoneResponse placeHostStone(HostStoneRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return RegisterUserResponse
     */
    @Operation(path = "/user", method = "POST")
    RegisterUserResponse registerUser(RegisterUserRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return UpdateGuestResponse
     */
    @Operation(path = "/game/guest", method = "PUT")
    UpdateGuestResponse updateGuest(UpdateGuestRequest body);
    /**
     * 
     * 
     * @param body Request body
     * @return UpdateHostResponse
     */
    @Operation(path = "/game/host", method = "PUT")
    UpdateHostResponse updateHost(UpdateHostRequest body);
}
